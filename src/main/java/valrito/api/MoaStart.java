package valrito.api;

import java.io.IOException;
import java.security.Security;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valrito.ssl.IAIKSecureProtocolSocketFactory;
import valrito.ssl.IAIKSecureSocketFactory;
import valrito.util.MoaConfig;
import valrito.watchdog.Watchdog;

import org.apache.axis.AxisProperties;
import org.apache.commons.httpclient.protocol.Protocol;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts the back end when the web application starts (configuration, Hibernate, the BC
 * provider, the IAIK socket factories and the Watchdog), stops the Watchdog with it, and answers
 * the node's ping URL with "pong".
 */
public class MoaStart extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Watchdog watchdog;

	public void init() {
		MoaConfig config = new MoaConfig();
		// Security.addProvider ignores a provider whose name is already installed, so a second
		// init adds no second copy.
		Security.addProvider(new BouncyCastleProvider());
		// The IAIK socket factories are used only with an IAIK trust store. Otherwise Axis and
		// HttpClient keep their defaults.
		if ("IAIK".equalsIgnoreCase(config.getProperty("truststoretype"))) {
			AxisProperties.setProperty("axis.socketSecureFactory", IAIKSecureSocketFactory.class.getName());
			// This registration holds for the whole JVM: every HttpClient https connection,
			// default port 443, goes through the IAIK factory.
			Protocol.registerProtocol("https", new Protocol("https", new IAIKSecureProtocolSocketFactory(), 443));
		}
		watchdog = new Watchdog();
		Thread thread = new Thread(watchdog, "Watchdog");
		// A daemon thread does not hold the JVM open at shutdown. destroy still ends the Watchdog
		// explicitly.
		thread.setDaemon(true);
		thread.start();
	}

	public void destroy() {
		// init must have run first, or watchdog is null here.
		watchdog.end();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		resp.getWriter().print("pong");
	}
}
