/*
 * Stand-in for IAIK's PKI library, which no registry serves: the cert stores that chains are built through.
 */
package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

public class DefaultPKIConfiguration {

	private final CertStoreParameters[] certStores;
	private String chainingMode;

	public DefaultPKIConfiguration(CertStoreParameters[] certStores) {
		this.certStores = certStores;
	}

	public void setChainingMode(String chainingMode) {
		this.chainingMode = chainingMode;
	}

	CertStoreParameters[] getCertStores() {
		return certStores;
	}
}
