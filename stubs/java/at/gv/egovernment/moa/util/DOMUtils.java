/*
 * Stand-in for the DOM helpers of the signature server's library, which no registry serves:
 * element text and a pool of compiled schemas by namespace.
 */
package at.gv.egovernment.moa.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

public class DOMUtils {

	private static final Map SOURCES = new HashMap();
	private static final Map SCHEMAS = new HashMap();

	/** The text content of the element, or null for no element. */
	public static String getText(Element element) {
		return element == null ? null : element.getTextContent();
	}

	/**
	 * Compiles the schema, resolving imports of namespaces already in the pool, and keeps it
	 * under its namespace.
	 */
	public static synchronized void addSchemaToPool(InputStream in, String namespace) throws IOException {
		if (in == null) {
			throw new IOException("No schema for " + namespace);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.setResourceResolver((type, ns, publicId, systemId, baseURI) -> {
			byte[] pooled = (byte[]) SOURCES.get(ns);
			if (pooled == null) {
				return null;
			}
			LSInput input = new org.apache.xerces.dom.DOMInputImpl();
			input.setByteStream(new ByteArrayInputStream(pooled));
			input.setSystemId(ns);
			return input;
		});
		try {
			Schema schema = factory.newSchema(new StreamSource(new ByteArrayInputStream(bos.toByteArray()), namespace));
			SOURCES.put(namespace, bos.toByteArray());
			SCHEMAS.put(namespace, schema);
		} catch (SAXException e) {
			throw new IOException("Schema for " + namespace + " does not compile: " + e.getMessage(), e);
		}
	}
}
