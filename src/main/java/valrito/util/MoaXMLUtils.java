/*
 * Writes a DOM node as UTF-8 XML with the Xerces serializer, picking the serialize overload by
 * node type.
 */
package valrito.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers.
 */
public class MoaXMLUtils {

	/**
	 * Writes the node as UTF-8 XML, with or without the XML declaration, indented or not.
	 */
	public static void serialize(Node node, OutputStream out, boolean xmlDeclaration, boolean indent)
			throws IOException {
		OutputFormat format = new OutputFormat("XML", "UTF-8", indent);
		format.setOmitXMLDeclaration(!xmlDeclaration);
		XMLSerializer serializer = new XMLSerializer(out, format);
		// With namespace support on, the prefixes and xmlns declarations of namespaced nodes are
		// written out.
		serializer.setNamespaces(true);
		if (node instanceof Document) {
			serializer.serialize((Document) node);
		} else if (node instanceof DocumentFragment) {
			serializer.serialize((DocumentFragment) node);
		} else {
			// Any other node type is cast to Element, so a text or attribute node throws
			// ClassCastException here.
			serializer.serialize((Element) node);
		}
	}
}
