/*
 * Checks https from both Axis and commons-httpclient after MoaStart has installed the IAIK trust
 * setup. The setup reads a temporary directory set as javax.net.ssl.trustStore, whose truststore
 * holds the root and whose certstore holds the intermediate CA. Each endpoint presents only its
 * leaf certificate, so a connection succeeds only when the leaf chains through the stored CA to
 * the stored root, is valid now and names localhost. The second test reloads
 * IAIKSecureSocketFactory in its own class loader with another store type and checks that it still
 * opens sockets.
 */
package valrito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

import standin.Certs;
import standin.NotificationEndpoint;
import standin.StandInServer;
import valrito.api.MoaStart;
import valrito.ssl.IAIKSecureSocketFactory;

/** https through the IAIK trust manager, with CAs made at test time. */
public class TlsTest {

	/**
	 * Milliseconds in a day; validity windows run from one day before now to one day after.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * A server context that presents exactly `chain`. The key store is in memory only (loaded from
	 * null), and "pw" protects nothing outside this process.
	 */
	private static SSLContext server(X509Certificate[] chain, KeyPair keys) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "pw".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	/**
	 * Tries one port with both clients and asserts they agree. Axis reports a failed handshake as
	 * a RemoteException. HttpClient reports it as an IOException; executeMethod does not throw on
	 * an HTTP status, so any answer counts as reached.
	 */
	private static boolean reached(int port) throws Exception {
		String url = "https://localhost:" + port + "/notification";
		boolean axis;
		try {
			Call call = (Call) new Service().createCall();
			call.setTargetEndpointAddress(url);
			call.invoke(new SOAPBodyElement[] { new SOAPBodyElement(StandInServer.element("urn:test", "Ping")) });
			axis = true;
		} catch (java.rmi.RemoteException e) {
			axis = false;
		}
		boolean httpclient;
		try {
			new HttpClient().executeMethod(new GetMethod(url));
			httpclient = true;
		} catch (java.io.IOException e) {
			httpclient = false;
		}
		assertEquals("Axis and commons-httpclient agree", axis, httpclient);
		return axis;
	}

	@Test
	public void httpsTrustedOnlyThroughTheTrustStoreWithIntermediatesFromTheCertStore() throws Exception {
		File base = Files.createTempDirectory("ssl").toFile();
		new File(base, "certstore").mkdir();
		new File(base, "truststore").mkdir();
		// `valid`, `expired` and `otherHost` share `serverKeys`, so they differ only in validity
		// dates or name; `untrusted` uses its own key.
		KeyPair rootKeys = Certs.keyPair(), caKeys = Certs.keyPair(), serverKeys = Certs.keyPair(), otherKeys = Certs.keyPair();
		X509Certificate root = Certs.selfSigned("CN=Test Root", rootKeys, true);
		Date now = new Date();
		X509Certificate ca = Certs.certificate("CN=Test CA", caKeys, "CN=Test Root", rootKeys.getPrivate(),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), true);
		X509Certificate valid = Certs.certificate("CN=localhost", serverKeys, "CN=Test CA", caKeys.getPrivate(),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), false);
		// Valid from three days ago until one day ago, so it has already run out.
		X509Certificate expired = Certs.certificate("CN=localhost", serverKeys, "CN=Test CA", caKeys.getPrivate(),
				new Date(now.getTime() - 3 * DAY), new Date(now.getTime() - DAY), false);
		X509Certificate untrusted = Certs.selfSigned("CN=localhost", otherKeys, false);
		X509Certificate otherHost = Certs.certificate("CN=otherhost", serverKeys, "CN=Test CA", caKeys.getPrivate(),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), false);
		// Only the root goes into the truststore. The CA exists only in the certstore, because the
		// servers do not send it.
		Files.write(new File(base, "truststore/root.cer").toPath(), root.getEncoded());
		Files.write(new File(base, "certstore/ca.cer").toPath(), ca.getEncoded());

		// Both settings are made before `init`, so the trust setup it installs sees the IAIK store
		// type and this directory.
		System.setProperty("javax.net.ssl.trustStore", base.getPath());
		new MoaConfig().setProperty("truststoretype", "IAIK", "general");
		MoaStart start = new MoaStart();
		start.init();
		NotificationEndpoint good = new NotificationEndpoint(18443, server(new X509Certificate[] { valid }, serverKeys));
		NotificationEndpoint old = new NotificationEndpoint(18444, server(new X509Certificate[] { expired }, serverKeys));
		NotificationEndpoint stranger = new NotificationEndpoint(18445, server(new X509Certificate[] { untrusted }, otherKeys));
		NotificationEndpoint impostor = new NotificationEndpoint(18447, server(new X509Certificate[] { otherHost }, serverKeys));
		try {
			// Only the leaf that chains to the root through the certstore CA and names localhost
			// is reached; the expired, self-signed and otherhost leaves are refused.
			assertEquals(true, reached(18443));
			assertEquals(false, reached(18444));
			assertEquals(false, reached(18445));
			assertEquals(false, reached(18447));
			// Deleting the CA file while `start` is still running, and then refusing the same
			// valid chain on a new port, shows that intermediates are looked up in the certstore
			// at connection time.
			new File(base, "certstore/ca.cer").delete();
			NotificationEndpoint noIntermediate = new NotificationEndpoint(18446, server(new X509Certificate[] { valid }, serverKeys));
			try {
				assertEquals(false, reached(18446));
			} finally {
				noIntermediate.stop();
			}
		} finally {
			// Runs even when an assertion fails, so `destroy` undoes `init` and the ports are
			// freed for other tests.
			start.destroy();
			good.stop();
			old.stop();
			stranger.stop();
			impostor.stop();
		}
	}

	@Test
	public void withAnotherTrustStoreTypeTheFactoryLoadsWithTheDefaults() throws Exception {
		// Written to the configuration before the factory class is loaded again, so its static
		// setup sees JKS.
		new MoaConfig().setProperty("truststoretype", "JKS", "general");
		// a loader of its own, so that the factory's static setup runs again with this setting
		ClassLoader fresh = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }) {
			// Loads child-first only for valrito.ssl classes; everything else comes from the
			// parent, so the result can still be cast to the shared Axis SecureSocketFactory.
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("valrito.ssl.")) {
					return super.loadClass(name, resolve);
				}
				// Reusing a class already defined by this loader avoids a LinkageError from
				// defining it twice.
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		};
		// The cast to Object passes null as the single Hashtable argument instead of as a null
		// varargs array.
		SecureSocketFactory factory = (SecureSocketFactory) fresh.loadClass(IAIKSecureSocketFactory.class.getName())
				.getConstructor(Hashtable.class).newInstance((Object) null);
		// Port 0 picks a free port. The connection completes in the listen backlog without
		// `accept`, and try-with-resources closes both sockets.
		try (ServerSocket server = new ServerSocket(0); Socket socket = factory.create("localhost", server.getLocalPort(), null, null)) {
			assertTrue(socket.isConnected());
		}
	}
}
