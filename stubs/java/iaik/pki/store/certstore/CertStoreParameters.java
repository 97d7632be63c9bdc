/*
 * Stand-in for IAIK's PKI library, which no registry serves: where a cert store keeps its certificates.
 */
package iaik.pki.store.certstore;

public interface CertStoreParameters {

	String getDirectory();
}
