/*
 * Runs XPath lookups on DOM elements with XPathAPI. Prefixes mzs, p, mss, dsig, szr and xsi are
 * resolved through a shared namespace-mapping element built once at class load from the Namespaces
 * section of MoaConfig. Every helper passes that element as the namespace node, so expressions can
 * use those prefixes directly. A null input element, or an expression that throws
 * TransformerException, yields no result instead of an exception.
 */
package valrito.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoaXPath
{
	private static Logger logger = Logger.getLogger(MoaXPath.class);
	// carries the prefix declarations used to resolve namespace prefixes in XPath expressions
	private static Element nsroot = null;
	static
	{
		try
		{
			MoaConfig mcfg = new MoaConfig();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document nsholder = db.newDocument();
			
			// The element's own name only hosts the declarations; XPathAPI maps prefixes from the
			// xmlns attributes set on it. If the parser cannot be configured, nsroot stays null.
			nsroot = nsholder.createElementNS("http://reference.e-government.gv.at/namespace/valrito10/app2mzs#","mzs:namespaceMapping");
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mzs", mcfg.getProperty("mzs","Namespaces"));
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:p", mcfg.getProperty("p1","Namespaces"));
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mss", mcfg.getProperty("mss","Namespaces"));
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig", mcfg.getProperty("dsig","Namespaces"));
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:szr", mcfg.getProperty("szr","Namespaces"));
			nsroot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", mcfg.getProperty("xsi","Namespaces"));
			nsholder.appendChild(nsroot);
			
		} catch (ParserConfigurationException pce)
		{
			logger.warn("ParserConfigurationException",pce);
		}
	}
	
	public static String getFirstString(Element in, String xpath)
	{
		// A null element gives an empty string, while no match or a TransformerException gives
		// null.
		if (in == null)
			return "";
		try
		{
			NodeList nl = XPathAPI.selectNodeList(in,xpath,nsroot);
			// The first node's value is returned. DOM gives null for element nodes, so the
			// expression should select a text or attribute node.
			if (nl.getLength() > 0)
				return nl.item(0).getNodeValue();
		} catch (TransformerException te)
		{
			logger.warn("TransformerException",te);
		}
		return null;
	}
	public static Element getFirstElement(Element in, String xpath)
	{
		if (in == null)
			return null;
		
		try
		{
			NodeList nl = XPathAPI.selectNodeList(in,xpath,nsroot);
			// The first match is cast to Element, so an expression whose first result is another
			// node type throws ClassCastException.
			if (nl.getLength() > 0)
				return (Element)nl.item(0);
		} catch (TransformerException te)
		{
			logger.warn("TransformerException",te);
		}
		return null;
	}
	
	public static Element[] getAllElement(Element in, String xpath)
	{
		if (in == null)
			return null;
		try
		{
			NodeList nl = XPathAPI.selectNodeList(in,xpath,nsroot);
			// The array is sized to the match count, so no match yields a zero-length array. A
			// null input or a TransformerException yields null instead.
			Element[] result = new Element[nl.getLength()];
			for (int i=0;i<nl.getLength();i++)
			{
				result[i] = (Element)nl.item(i);
			}
			return result;
		} catch (TransformerException te)
		{
			logger.warn("TransformerException",te);
		}
		return null;
	}

}
