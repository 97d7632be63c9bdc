/*
 * Stand-in support: key pairs and X.509 certificates made at run time with BouncyCastle, for the
 * signature stand-in's keystore and for test CAs (no key file is kept).
 */
package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class Certs {

	private static long serial = System.currentTimeMillis();

	static {
		java.security.Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A certificate for subject's key, signed by the issuer's key; a CA when ca is true. */
	public static synchronized X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer,
			PrivateKey issuerKey, Date notBefore, Date notAfter, boolean ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		return gen.generate(issuerKey, BouncyCastleProvider.PROVIDER_NAME);
	}

	/** A self-signed certificate valid for a year from yesterday. */
	public static X509Certificate selfSigned(String subject, KeyPair keys, boolean ca) throws Exception {
		long day = 24L * 3600 * 1000;
		Date now = new Date();
		return certificate(subject, keys, subject, keys.getPrivate(), new Date(now.getTime() - day),
				new Date(now.getTime() + 365 * day), ca);
	}
}
