/*
 * Stand-in for IAIK's PKI library, which no registry serves: a profile that trusts the certificates of one trust store.
 */
package iaik.pki;

import iaik.pki.store.truststore.DefaultTrustStoreProfile;

public class DefaultPKIProfile implements PKIProfile {

	private final DefaultTrustStoreProfile trustStoreProfile;

	public DefaultPKIProfile(DefaultTrustStoreProfile trustStoreProfile) {
		this.trustStoreProfile = trustStoreProfile;
	}

	public DefaultTrustStoreProfile getTrustStoreProfile() {
		return trustStoreProfile;
	}
}
