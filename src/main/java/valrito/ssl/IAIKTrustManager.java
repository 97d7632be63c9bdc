/*
 * Decides whether a TLS server is trusted by asking an IAIK SimplePKI module to validate the
 * server's certificate. A static block always creates the transaction ID, but creates the
 * SimplePKI only when truststoretype is IAIK. The module is configured only if the
 * javax.net.ssl.trustStore system property names an existing directory, whose certstore and
 * truststore subdirectories supply the certificate and trust stores. checkServerTrusted uses this
 * static state for every instance.
 */
package valrito.ssl;

import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIException;
import iaik.pki.PKIProfile;
import iaik.pki.SimplePKI;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.utils.Util;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import valrito.util.MoaConfig;

import org.apache.log4j.Logger;

public class IAIKTrustManager implements X509TrustManager 
{	
	private static Logger logger = Logger.getLogger(IAIKTrustManager.class);
	/**
	 * Stays null unless truststoretype is IAIK. Without a valid trustStore directory it exists but
	 * has no configuration or profile set.
	 */
	private static SimplePKI simplePKI = null;
	private static TransactionId tid = null;

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// not used because we are not a ssl server
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		try {			
			// chain[0] is the server's own certificate in TLS order. It is converted to the IAIK
			// certificate class before validation, and both a false result and a PKIException
			// surface as CertificateException.
			if(!simplePKI.isCertificateValid(null, Util.convertCertificate(chain[0])))
				throw new CertificateException("SSL Zertifikat nicht g\u00fcltig.");
		} catch (PKIException e) {
			throw new CertificateException(e.getMessage());
		} 
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
	
	static
	{
		tid = new TransactionIdImpl();

		try 
		{
			MoaConfig mcfg = new MoaConfig();
			String truststoretype = mcfg.getProperty("truststoretype") != null ? mcfg.getProperty("truststoretype") : "JKS";
			if("IAIK".equalsIgnoreCase(truststoretype))
			{
				logger.info("Initializing IAIK PKI module.");
				String sslBase = System.getProperty("javax.net.ssl.trustStore");
				
				simplePKI = new SimplePKI(tid);

                if(sslBase != null)
    			{
                	File sslBaseDir = new File(sslBase);
    				if(!sslBaseDir.isDirectory())
    				{
    					logger.warn("IAIK Truststore Base Verzeichnis '" + sslBaseDir.getAbsolutePath() + "' existiert nicht. Truststore konnte nicht initialisiert werden.");
    				}
    				else
    				{
        				// Paths are built by plain concatenation. For example, a trustStore of
        				// /opt/ssl gives /opt/ssl/certstore/ and /opt/ssl/truststore/.
        				String certStoreLocation = sslBase + "/certstore/";
        				logger.debug("IAIK certstore location: " + certStoreLocation);
        				String trustStoreLocation = sslBase + "/truststore/";
        				logger.debug("IAIK truststore location: " + trustStoreLocation);

        				logger.info("Initialisiere IAIK truststore.");
        				DefaultDirectoryCertStoreParameters certParams = new DefaultDirectoryCertStoreParameters("valrito-cs-01", certStoreLocation, false, false);

        				DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] { certParams });
        				config.setChainingMode("pkix");
        				
        				DefaultTrustStoreProfile trustStoreProfile = new DefaultTrustStoreProfile("valrito-ts-01", "directory", trustStoreLocation);
        				PKIProfile pkiProfile = new DefaultPKIProfile(trustStoreProfile);

        				// Configuration and profile are set together, so the module is either
        				// fully set up or left without either.
        				simplePKI.setConfiguration(config);
        				simplePKI.setProfile(pkiProfile);
    				}
    			}
			}
			
		} catch (PKIException e) {
			logger.warn("Fehler beim Initialisieren des Trustmanagers: ", e);
		}
	}
    
}
