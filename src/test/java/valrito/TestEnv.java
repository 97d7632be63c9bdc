package valrito;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import standin.DeliveryServer;
import standin.NotificationEndpoint;
import standin.SignatureServer;
import valrito.util.ByteArrayDataSource;
import valrito.util.HibernateUtil;

/**
 * The running back end for the tests, as the README starts it, with the stand-ins on the ports of
 * the test configuration and a server of documents for document references (port 18093).
 */
public class TestEnv {

	public static final String SERVICE = "http://localhost:18080/services/MoaSync";
	public static final File DELIVERED = new File("target/delivered-test");
	public static final Map<String, byte[]> DOCUMENTS = new ConcurrentHashMap<>();
	public static NotificationEndpoint notifications;
	public static GreenMail mail;
	/** Requests of documents named held-* wait for it. */
	public static volatile CountDownLatch hold = new CountDownLatch(0);
	private static boolean started;

	/**
	 * Synchronized with the started flag, so several test classes start the servers only once.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		if (DELIVERED.exists()) {
			// Reverse order deletes files before the directories that hold them.
			Files.walk(DELIVERED.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		mail = new GreenMail(new ServerSetup(13025, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		new SignatureServer(18090, null, "KG_allgemein");
		new DeliveryServer(18091, null, new File("stubs/delivery-recipients.txt"), DELIVERED);
		notifications = new NotificationEndpoint(18092, null);
		HttpServer docs = HttpServer.create(new java.net.InetSocketAddress("localhost", 18093), 0);
		docs.createContext("/doc/", exchange -> {
			// Strips the five characters of "/doc/", so /doc/a.txt becomes a.txt.
			String name = exchange.getRequestURI().getPath().substring(5);
			if (name.startsWith("held-")) {
				try {
					// Waits at most 30 s. After that the document is served even without
					// countDown.
					hold.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			byte[] doc = DOCUMENTS.get(name);
			// A length of -1 sends no body, which suits the 404 for an unknown name.
			exchange.sendResponseHeaders(doc == null ? 404 : 200, doc == null ? -1 : doc.length);
			if (doc != null) {
				exchange.getResponseBody().write(doc);
			}
			exchange.close();
		});
		docs.start();
		Server jetty = new Server(18080);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Loading from the parent first lets the web application and the tests share the same
		// classes, HibernateUtil among them.
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
	}

	/** The example request of the README with the replacements (old text, new text, ...) made. */
	public static String request(String... replacements) throws Exception {
		String xml = new String(Files.readAllBytes(new File("examples/request.xml").toPath()), "UTF-8");
		// Keeps only the DeliveryRequest element, cutting away the SOAP envelope around it.
		xml = xml.substring(xml.indexOf("<DeliveryRequest"), xml.indexOf("</soapenv:Body>"));
		xml = xml.replace("http://localhost:8091/", "http://localhost:18091/");
		// Pairs are applied in order, each replacing every occurrence. An odd number of arguments
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		return xml;
	}

	/** Posts the request to the delivery service with Axis, with an attachment if one is given. */
	public static Element post(String request, byte[] attachment) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the request's namespaces when it becomes the SOAP body
		// element.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(request)));
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(SERVICE);
		if (attachment != null) {
			call.addAttachmentPart(new DataHandler(new ByteArrayDataSource(attachment, "application/pdf", "scan.pdf")));
		}
		List result = (List) call.invoke(new SOAPBodyElement[] { new SOAPBodyElement(doc.getDocumentElement()) });
		return ((SOAPBodyElement) result.get(0)).getAsDOM();
	}

	/** The text of the first descendant of the response with that local name. */
	public static String text(Element e, String localName) {
		// "*" matches any namespace. The first match in document order wins, and null means none
		// was found.
		org.w3c.dom.NodeList nl = e.getElementsByTagNameNS("*", localName);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	/** Runs the HQL query in a transaction of its own. */
	public static List query(String hql) {
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		try {
			return sess.find(hql);
		} finally {
			// Committed in the finally, so a failed query also ends its transaction.
			tx.commit();
		}
	}

	public static long count(String entity) {
		return ((Number) query("select count(*) from x in class valrito.modell." + entity).get(0)).longValue();
	}

	/** Waits up to 30 s for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// 300 checks 100 ms apart make about 30 s. The condition is checked before the first
		// sleep, so a true one returns at once.
		for (int i = 0; i < 300; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits until no request is left in the database. */
	public static void awaitIdle() throws Exception {
		if (!await(() -> count("Request") == 0)) {
			// Lists the rows left, with status and queue id, to show where they stopped.
			throw new AssertionError("requests left: " + query("select r.id, r.status.id, r.queueId from r in class valrito.modell.Request"));
		}
	}
}
