/*
 * Stand-in support: a small HTTP(S) server on this machine for the stand-ins of the servers that
 * can't be had here, with the SOAP envelope handling that they share.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public abstract class StandInServer {

	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final HttpServer server;

	/** Serves path on the port of localhost, over TLS when a context is given. */
	protected StandInServer(int port, String path, SSLContext tls) throws IOException {
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		if (tls == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext(path, exchange -> {
			byte[] answer;
			try {
				answer = handle(exchange.getRequestHeaders().getFirst("Content-Type"),
						exchange.getRequestBody().readAllBytes());
			} catch (Throwable e) {
				e.printStackTrace();
				answer = null;
			}
			reply(exchange, answer);
		});
		server.start();
	}

	/** The SOAP answer to a request, null for a server error. */
	protected abstract byte[] handle(String contentType, byte[] body) throws Exception;

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] answer) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (answer == null) {
			answer = new byte[0];
			exchange.sendResponseHeaders(500, -1);
		} else {
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	public static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** The first element of the SOAP body of an envelope. */
	public static Element bodyElement(Document envelope) {
		Node n = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	/** The text of the first descendant with that name, or null. */
	public static String text(Element in, String ns, String name) {
		Element e = (Element) in.getElementsByTagNameNS(ns, name).item(0);
		return e == null ? null : e.getTextContent();
	}

	/** A SOAP envelope whose body holds a copy of the element. */
	public static byte[] envelope(Element content) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element env = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
		Element body = doc.createElementNS(SOAP_NS, "soapenv:Body");
		doc.appendChild(env);
		env.appendChild(body);
		body.appendChild(doc.importNode(content, true));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bos));
		return bos.toByteArray();
	}

	/** An element with text children, all in one namespace, in a document of its own. */
	public static Element element(String ns, String name, String... childNamesAndTexts) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(ns, name);
		doc.appendChild(root);
		for (int i = 0; i + 1 < childNamesAndTexts.length; i += 2) {
			Element child = doc.createElementNS(ns, childNamesAndTexts[i]);
			child.setTextContent(childNamesAndTexts[i + 1]);
			root.appendChild(child);
		}
		return root;
	}
}
