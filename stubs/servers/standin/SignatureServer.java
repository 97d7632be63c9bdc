/*
 * Stand-in for the signature server (MOA-SS style CreateXMLSignatureRequest), which can't be had
 * here. It signs for real with the JDK's XML signature API, using the key that KeyIdentifier names
 * in its own keystore (made at start): an enveloped signature with the transforms that the
 * request lists (after an XPath filter to the document element, then a stylesheet that puts
 * every element in a default namespace) over the XMLContent document, inserted at CreateSignatureLocation (XPath) before
 * the element child at Index (appended when Index is past the last), its SignedInfo also covering
 * the content of each further DataObject, kept as a signature Object. Unknown keys or unreadable
 * requests answer ErrorResponse.
 */
package standin;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignatureServer extends StandInServer {

	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	private static final char[] PASSWORD = "stand-in".toCharArray();
	/**
	 * The last transform: the SOAP transport renames namespace prefixes on its way, so the
	 * signature covers the document with every element in a default namespace.
	 */
	private static final String NORMALIZE = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='xml' omit-xml-declaration='yes' encoding='UTF-8'/>"
			+ "<xsl:template match='*'><xsl:element name='{local-name()}' namespace='{namespace-uri()}'>"
			+ "<xsl:for-each select='@*'><xsl:attribute name='{local-name()}' namespace='{namespace-uri()}'>"
			+ "<xsl:value-of select='.'/></xsl:attribute></xsl:for-each><xsl:apply-templates/></xsl:element></xsl:template>"
			+ "</xsl:stylesheet>";
	private final KeyStore keystore;

	/** Serves /signature with one key for each name given. */
	public SignatureServer(int port, SSLContext tls, String... keyNames) throws Exception {
		super(port, "/signature", tls);
		keystore = KeyStore.getInstance("PKCS12");
		keystore.load(null, null);
		for (String name : keyNames) {
			KeyPair keys = Certs.keyPair();
			X509Certificate cert = Certs.selfSigned("CN=" + name + ", O=Signature stand-in", keys, false);
			keystore.setKeyEntry(name, keys.getPrivate(), PASSWORD, new X509Certificate[] { cert });
		}
	}

	protected byte[] handle(String contentType, byte[] body) throws Exception {
		Element request = bodyElement(parse(body));
		String ns = request.getNamespaceURI();
		try {
			Element answer = element(ns, "CreateXMLSignatureResponse");
			Element env = answer.getOwnerDocument().createElementNS(ns, "SignatureEnvironment");
			env.appendChild(answer.getOwnerDocument().importNode(sign(request, ns), true));
			answer.appendChild(env);
			return envelope(answer);
		} catch (Exception e) {
			Element answer = element(ns, "CreateXMLSignatureResponse");
			String code = e instanceof SignatureRefused ? ((SignatureRefused) e).code : "1100";
			answer.appendChild(answer.getOwnerDocument().importNode(
					element(ns, "ErrorResponse", "ErrorCode", code, "Info", String.valueOf(e.getMessage())), true));
			return envelope(answer);
		}
	}

	private Element sign(Element request, String ns) throws Exception {
		String keyName = text(request, ns, "KeyIdentifier");
		if (keyName == null || !keystore.isKeyEntry(keyName)) {
			throw new SignatureRefused("2231", "Unknown key identifier " + keyName);
		}
		Element xmlContent = first(request, ns, "XMLContent");
		Element location = first(request, ns, "CreateSignatureLocation");
		Element content = firstElementChild(xmlContent);
		if (content == null || location == null) {
			throw new SignatureRefused("1101", "No XMLContent or CreateSignatureLocation");
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		doc.appendChild(doc.importNode(content, true));
		Element parent = (Element) XPathFactory.newInstance().newXPath()
				.evaluate(location.getTextContent(), doc, XPathConstants.NODE);
		if (parent == null) {
			throw new SignatureRefused("1102", "CreateSignatureLocation selects nothing");
		}
		Node before = elementChild(parent, Integer.parseInt(attribute(location, ns, "Index")));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		List transforms = new ArrayList();
		// the document element alone: the caller adds a stylesheet instruction in front of it
		transforms.add(fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(
				Collections.singletonList(new XPathType("/*", XPathType.Filter.INTERSECT)))));
		NodeList listed = first(request, ns, "CreateTransformsInfo").getElementsByTagNameNS(DSIG, "Transform");
		for (int i = 0; i < listed.getLength(); i++) {
			Element t = (Element) listed.item(i);
			String algorithm = attribute(t, DSIG, "Algorithm");
			TransformParameterSpec spec = Transform.XSLT.equals(algorithm)
					? new XSLTTransformParameterSpec(new DOMStructure(firstElementChild(t))) : null;
			transforms.add(fac.newTransform(algorithm, spec));
		}
		Element normalize = parse(NORMALIZE.getBytes("UTF-8")).getDocumentElement();
		transforms.add(fac.newTransform(Transform.XSLT, new XSLTTransformParameterSpec(new DOMStructure(normalize))));
		List references = new ArrayList();
		references.add(fac.newReference("", sha256, transforms, null, null));
		List objects = new ArrayList();
		NodeList dataObjects = request.getElementsByTagNameNS(ns, "DataObject");
		for (int i = 1; i < dataObjects.getLength(); i++) {
			String id = "DataObject-" + i;
			Node data = doc.createTextNode(text((Element) dataObjects.item(i), ns, "Base64Content"));
			objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(data)), id, null, null));
			references.add(fac.newReference("#" + id, sha256));
		}
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), references);
		X509Certificate cert = (X509Certificate) keystore.getCertificate(keyName);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		DOMSignContext ctx = before == null ? new DOMSignContext((PrivateKey) keystore.getKey(keyName, PASSWORD), parent)
				: new DOMSignContext((PrivateKey) keystore.getKey(keyName, PASSWORD), parent, before);
		ctx.setDefaultNamespacePrefix("dsig");
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(cert)))), objects, null, null).sign(ctx);
		return doc.getDocumentElement();
	}

	private static Element first(Element in, String ns, String name) {
		return (Element) in.getElementsByTagNameNS(ns, name).item(0);
	}

	/** The attribute in the namespace, or else without one. */
	private static String attribute(Element e, String ns, String name) {
		String value = e.getAttributeNS(ns, name);
		return value.isEmpty() ? e.getAttribute(name) : value;
	}

	private static Element firstElementChild(Element e) {
		return e == null ? null : (Element) elementChild(e, 0);
	}

	private static Node elementChild(Element parent, int index) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && index-- == 0) {
				return n;
			}
		}
		return null;
	}

	private static class SignatureRefused extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		SignatureRefused(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
