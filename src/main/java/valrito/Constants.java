/*
 * Builds, once at class load, a detached DOM element that only carries an xmlns:mzs declaration,
 * so XPath lookups can resolve the mzs prefix against the configured namespace.
 */
package valrito;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.util.MoaConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Constants shared by the back end.
 */
public class Constants {

	/** Declares the mzs prefix for XPathAPI lookups. */
	public static final Node NAMESPACE_NODE;

	static {
		try {
			Document holder = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = holder.createElementNS(
				"http://reference.e-government.gv.at/namespace/valrito10/app2mzs#", "mzs:namespaceMapping");
			// The binding must use the xmlns namespace URI; its value comes from MoaConfig, not
			// from the URI on the element itself.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mzs",
				new MoaConfig().getProperty("mzs", "Namespaces"));
			holder.appendChild(root);
			NAMESPACE_NODE = root;
		} catch (ParserConfigurationException e) {
			// The class then fails to load, and every later use of it throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
}
