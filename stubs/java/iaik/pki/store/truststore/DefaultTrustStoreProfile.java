/*
 * Stand-in for IAIK's PKI library, which no registry serves: a trust store in a directory of certificate files.
 */
package iaik.pki.store.truststore;

public class DefaultTrustStoreProfile {

	private final String directory;

	public DefaultTrustStoreProfile(String id, String type, String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}
}
