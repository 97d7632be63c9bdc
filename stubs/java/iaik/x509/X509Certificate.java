/*
 * Stand-in for IAIK's PKI library, which no registry serves: a certificate in the PKI module's own type.
 */
package iaik.x509;

public class X509Certificate {

	private final java.security.cert.X509Certificate certificate;

	public X509Certificate(java.security.cert.X509Certificate certificate) {
		this.certificate = certificate;
	}

	public java.security.cert.X509Certificate getCertificate() {
		return certificate;
	}
}
