/*
 * Stand-in for IAIK's PKI library, which no registry serves: what a validation trusts.
 */
package iaik.pki;

import iaik.pki.store.truststore.DefaultTrustStoreProfile;

public interface PKIProfile {

	DefaultTrustStoreProfile getTrustStoreProfile();
}
