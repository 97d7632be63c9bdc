/*
 * Stand-in for IAIK's PKI library, which no registry serves: validates a certificate by building a PKIX path (revocation
 * aside) through the certificates of the cert store directories to one of the trust store
 * directory, with the JDK.
 */
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimplePKI {

	private DefaultPKIConfiguration configuration;
	private PKIProfile profile;

	public SimplePKI(TransactionId transactionId) {
	}

	public void setConfiguration(DefaultPKIConfiguration configuration) throws PKIException {
		this.configuration = configuration;
	}

	public void setProfile(PKIProfile profile) throws PKIException {
		this.profile = profile;
	}

	/** True when a path leads from the certificate to a trusted one, at the date or now. */
	public boolean isCertificateValid(Date date, X509Certificate certificate) throws PKIException {
		if (profile == null) {
			return false;
		}
		try {
			Set anchors = new HashSet();
			for (Object trusted : readCertificates(profile.getTrustStoreProfile().getDirectory())) {
				anchors.add(new TrustAnchor((java.security.cert.X509Certificate) trusted, null));
			}
			if (anchors.isEmpty()) {
				return false;
			}
			List intermediates = new ArrayList();
			intermediates.add(certificate.getCertificate());
			if (configuration != null) {
				for (int i = 0; i < configuration.getCertStores().length; i++) {
					intermediates.addAll(readCertificates(configuration.getCertStores()[i].getDirectory()));
				}
			}
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(certificate.getCertificate());
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
			params.setRevocationEnabled(false);
			params.setDate(date != null ? date : new Date());
			CertPathBuilder.getInstance("PKIX").build(params);
			return true;
		} catch (CertPathBuilderException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new PKIException("Certificate could not be validated", e);
		}
	}

	private static List readCertificates(String directory) throws GeneralSecurityException {
		List certificates = new ArrayList();
		File[] files = new File(directory).listFiles();
		if (files == null) {
			return certificates;
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < files.length; i++) {
			try (InputStream in = new FileInputStream(files[i])) {
				certificates.addAll(factory.generateCertificates(in));
			} catch (Exception e) {
				// not a certificate file
			}
		}
		return certificates;
	}
}
