/*
 * Stand-in for the sellavel worker-pool library, which no registry serves: thrown when an item
 * cannot be queued.
 */
package net.sf.sellavel;

public class QueueException extends Exception {

	private static final long serialVersionUID = 1L;

	public QueueException(String message) {
		super(message);
	}
}
