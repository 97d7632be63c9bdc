/*
 * Stand-in for IAIK's PKI library, which no registry serves: the id that log entries carry.
 */
package iaik.logging;

public interface TransactionId {

	String getLogID();
}
