/*
 * Builds one process-wide TLS socket factory from MoaConfig settings and hands out client sockets
 * that verify the server's host name. A static initializer runs once at class load and reads the
 * keystore path, password, keystore type and truststore type. It then initialises a TLS
 * SSLContext, either with keystore key managers plus IAIKTrustManager or with provider defaults.
 * create() reads only that static factory, so creating instances changes nothing; the constructor
 * just logs property values.
 */
package valrito.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import valrito.util.MoaConfig;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.log4j.Logger;

public class IAIKSecureSocketFactory implements SecureSocketFactory
{
	private static Logger logger = Logger.getLogger(IAIKSecureSocketFactory.class);
	
	/**
	 * Assigned only at the end of the static initializer; if a checked exception is caught there,
	 * it keeps its null value.
	 */
	private static SSLSocketFactory socketFactory = null;
	
	/**
	 * Only the values of the properties are logged, not their keys.
	 */
	public IAIKSecureSocketFactory(Hashtable properties)
	{
		if(properties != null)
			for(Enumeration props = properties.keys();props.hasMoreElements();)
				logger.info("IAIK SSL Trustmanager property: " + properties.get(props.nextElement()));
	}
	
	/**
	 * The string buffer and holder arguments are not read. The handshake checks that the server's
	 * certificate is issued for host.
	 */
	public Socket create(String host, int port,
			StringBuffer stringbuffer, BooleanHolder booleanholder)
			throws IOException, UnknownHostException
	{
		// default HTTPS port
		if(port == -1)
			port = 443;
		// Connects at once. For example, create(host, -1, ...) dials port 443, while any other
		// port value is passed on unchanged.
		SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
		// getSSLParameters returns a copy, so the endpoint identification must be written back
		// with setSSLParameters to apply to the handshake.
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}

	static {
		try 
		{
			logger.info("Initializing IAIK Trustmanager.");
			MoaConfig mcfg = new MoaConfig();
			SSLContext context = SSLContext.getInstance("TLS");
			String keystore = mcfg.getProperty("keystore");
			String keystorepw = mcfg.getProperty("keystorepw") != null ? mcfg.getProperty("keystorepw") : "";
			// When a type property is missing, both the keystore and truststore types default to
			// JKS.
			String keystoretype = mcfg.getProperty("keystoretype") != null ? mcfg.getProperty("keystoretype") : "JKS";
			String truststoretype = mcfg.getProperty("truststoretype") != null ? mcfg.getProperty("truststoretype") : "JKS";
			// Only when truststoretype is IAIK does the context get client keys from the keystore
			// and the IAIK trust manager; otherwise it gets the installed providers' defaults.
			if("IAIK".equalsIgnoreCase(truststoretype))
			{
				KeyManager[] keyManagers = null;
				KeyStore clientStore = KeyStore.getInstance(keystoretype);
				// If keystore is unset or the file does not exist, keyManagers stays null and
				// context.init falls back to the installed providers' key manager.
				if(keystore != null)
				{
					File keyStoreFile = new File(keystore);
					if(keyStoreFile.exists())
					{
						FileInputStream fis = new FileInputStream(keystore);
				        clientStore.load(fis, keystorepw.toCharArray());
				        // The SunX509 key managers recover keys with the same password that opened
				        // the store, so key entries must share the store password.
				        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); 
				        kmf.init(clientStore, keystorepw.toCharArray());
				        keyManagers = kmf.getKeyManagers();
					}
				}
				// Constructing IAIKTrustManager loads that class, whose static block sets up its
				// PKI module from the same truststoretype setting.
				context.init(keyManagers, new TrustManager[] { new IAIKTrustManager() }, new SecureRandom());
			}
			else
				context.init(null, null, new SecureRandom());
			socketFactory = context.getSocketFactory();
						
		} catch (NoSuchAlgorithmException e) 
		{
			// Each caught failure only logs a warning, so class loading still completes.
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (KeyStoreException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (UnrecoverableKeyException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (KeyManagementException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (CertificateException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (FileNotFoundException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		} catch (IOException e) 
		{
			logger.warn("Fehler beim Initialisieren des IAIK Trustmanagers: ", e);
		}
	}
}
