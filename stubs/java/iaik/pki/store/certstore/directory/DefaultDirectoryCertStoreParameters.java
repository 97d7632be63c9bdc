/*
 * Stand-in for IAIK's PKI library, which no registry serves: a cert store in a directory of certificate files.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

public class DefaultDirectoryCertStoreParameters implements CertStoreParameters {

	private final String directory;

	public DefaultDirectoryCertStoreParameters(String id, String directory, boolean createNew, boolean readOnly) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}
}
