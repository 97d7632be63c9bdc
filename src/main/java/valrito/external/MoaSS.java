/*
 * Builds an XML signature request for a remote SOAP signing service, sends it, and returns the
 * signed result serialized behind a stylesheet processing instruction. makeRequest assembles a DOM
 * with one detached data object for the cover document, which always carries an
 * enveloped-signature transform and optionally an XSLT transform. It adds one Base64 data object
 * per payload, marked as a manifest child, and finally embeds the parsed cover document as the XML
 * content to sign at a given XPath location. sign posts that request to the configured endpoint
 * and turns an error response into a MoaException. Otherwise it extracts the first element-like
 * child of the returned signature environment.
 */
package valrito.external;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

import valrito.api.MoaException;
import valrito.modell.Payload;
import valrito.modell.XmlDocument;
import valrito.util.Base64;
import valrito.util.MoaConfig;
import valrito.util.MoaXPath;

import org.apache.axis.message.SOAPBodyElement;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.hibernate.classic.Session;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * <b>MoaSS</b><br/>
 * realizes the communication with the moa-ss system ...
 */
public class MoaSS 
{

	// Constants
	/**
	 * Namespace declaration for the moa-ss request namespace.<br>
	 */
	private String NS_MOA = null;
	
	/**
	 * Signature Namespace, as in digital signature XML signature
	 */
	private String NS_DSIG = null;
	
	private static Logger logger = Logger.getLogger(MoaSS.class);
	
	private String endpoint = null;
	
	private String keystorepw = null;
	
	/**
	 * This class loads the configuration from the Moa Properties file ...
	 */
	public MoaSS() 
	{
		// Reads the endpoint from section moass and both namespace URIs from section Namespaces;
		// every element makeRequest creates uses these namespaces, and sign posts to the endpoint.
		MoaConfig mcfg = new MoaConfig();
		this.endpoint  = mcfg.getProperty("endpoint", "moass");
		this.NS_DSIG   = mcfg.getProperty("dsig",     "Namespaces");
		this.NS_MOA    = mcfg.getProperty("mss",      "Namespaces");
	}
	
	/**
	 * Returns the signature of the newly created Signature
	 * @param deckblatt the "deckblatt" XmlDocument-Object
	 * @param payload
	 * @param key the key identifier used for signing
	 * @return
	 * @throws MoaException
	 */
	public byte[] sign(XmlDocument deckblatt, Set payload, String key, Session sess) throws MoaException
	{
		// Returns null when the signature environment has no non-text child to serialize.
		byte[] result = null;
		
		try
		{
			// Times only the request construction, for debug logging.
			long start = System.currentTimeMillis();
			Document request = makeRequest(deckblatt, payload, key);
			long stop = System.currentTimeMillis();
			logger.debug("SIGNREQUEST: " + (stop-start));
			
			// A dynamic JAX-RPC call sends the request's root element as the single SOAP body
			// element; the service QName only labels the service.
			Service service = ServiceFactory.newInstance().createService(new QName("CreateXMLSignatureRequest"));
			Call c = service.createCall();
			SOAPBodyElement body = new SOAPBodyElement(request.getDocumentElement());
			SOAPBodyElement params[] = { body };
			
			c.setTargetEndpointAddress(this.endpoint);
			
			// Only the first body element of the response is used.
			Vector v = (Vector) c.invoke(params);
			SOAPBodyElement resb = (SOAPBodyElement) v.get(0);
			
			Document resdoc = null;
			try
			{
				// Any failure turning the response into a DOM becomes a MoaException without the
				// original cause.
				resdoc = resb.getAsDocument();
			}
			catch (Exception ex)
			{
				throw new MoaException("komunikationsfehler mit MoaSS"); 
			}

			Element res = MoaXPath.getFirstElement(resdoc.getDocumentElement(), "/mss:CreateXMLSignatureResponse/mss:ErrorResponse");
			if (res != null)
			{
				String code = MoaXPath.getFirstString(res, "mss:ErrorCode/text()");
				String msg  = MoaXPath.getFirstString(res, "mss:Info/text()");
				logger.info("Error occured signing document with moa-ss: " + code + " " + msg);
				// The service error code is prefixed with 2 and parsed, so code 1234 becomes
				// 21234; a non-numeric code makes parseInt throw NumberFormatException instead of
				// a MoaException.
				throw new MoaException(Integer.parseInt("2" + code), msg);
			}
			
			// result is okay? yupp -> continue
			res = MoaXPath.getFirstElement(resdoc.getDocumentElement(), "/mss:CreateXMLSignatureResponse/mss:SignatureEnvironment");
			XMLSerializer serializer=new XMLSerializer();
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			serializer.setOutputByteStream(bos);
			
			// The fragment belongs to the response document, so nodes from that document can be
			// appended without importing them.
			DocumentFragment df = resdoc.createDocumentFragment();
			// only insert ElementNodes ....
			Node tmp = res.getFirstChild();
			// we take the first element child and ignore the rest ...
			
			while (tmp != null)
			{
				// this skips TextNodes and so ...
				if (tmp.getNodeName().charAt(0) == '#') 
				{
					// DOM names starting with # belong to text, comment and CDATA nodes, so the
					// loop skips those and stops at the first element or processing instruction.
					tmp = tmp.getNextSibling();
				}
				else
				{
					break;
				}
			}

			// If only such nodes or no children exist, result stays null.
			if (tmp != null)
			{
				// from here on, we can assume, that the signing went
				// all right and continue with the "normal" signature
				// generation
				ProcessingInstruction pi = resdoc.createProcessingInstruction("xml-stylesheet", "href=\"" + deckblatt.getPstylesheetName() + "\" type=\"text/xsl\"");
				// The instruction is placed before the signed node, so the serialized output
				// starts with the stylesheet reference; appending tmp afterwards moves it out of
				// the response tree.
				df.appendChild(pi);
				// we add just the result of the signing operation (SignatureObject)
				// with the generated html stylesheet for the presentation of it
				df.appendChild(tmp);
				
				// serialize the result
				serializer.serialize(df);
				result = bos.toByteArray();
			}
		}
		catch (RemoteException re)
		{
			logger.warn("RemoteException", re);
			// The checked failures are wrapped with their cause, unlike the generic codes used in
			// makeRequest.
			throw new MoaException(re);
		}
		catch (IOException ioe)
		{
			logger.warn("IO Exception", ioe);
			throw new MoaException(ioe);
		}
		catch (ServiceException se)
		{
			logger.warn("ServiceException", se);
			throw new MoaException(se);
		}
		
		return result;
	}
	
	/**
	 * generates the request with the specified pstylesheet name, the xmlcontent and an optional payload
	 * @param deckblatt the document to sign, with its optional signature stylesheet
	 * @param payload an optional set of payloads, attached as base64 content
	 * @param key the key identifier
	 * @return
	 * @throws MoaException
	 */
	public Document makeRequest(XmlDocument deckblatt, Set payload, String key) throws MoaException
	{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Builds the request tree: the root holds the key identifier and one
			// SingleSignatureInfo, which contains the cover document's DataObjectInfo, then one
			// per payload, then CreateSignatureInfo with the content to sign.
			Document result = db.getDOMImplementation().createDocument(NS_MOA, "moa:CreateXMLSignatureRequest", null);
			Element root = result.getDocumentElement();
		
			// Declares both prefixes on the root so they are in scope for every descendant when
			// the tree is serialized.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:moa", NS_MOA);
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig", NS_DSIG);
			Element keyidentifier = result.createElementNS(NS_MOA, "moa:KeyIdentifier");
			keyidentifier.appendChild(result.createTextNode(key));
		
			Element signatureinfo = result.createElementNS(NS_MOA, "moa:SingleSignatureInfo");
			signatureinfo.setAttributeNS(NS_MOA, "SecurityLayerConformity", "false");	
			root.appendChild(keyidentifier);
			root.appendChild(signatureinfo);
		
			Element doix = result.createElementNS(NS_MOA, "moa:DataObjectInfo");
			doix.setAttributeNS(NS_MOA, "Structure", "detached");
			Element dataobjectx = result.createElementNS(NS_MOA, "moa:DataObject");
			// The cover data object has an empty Reference, whereas each payload object below
			// references its filename.
			dataobjectx.setAttributeNS(NS_MOA, "Reference", "");
			Element ctipx = result.createElementNS(NS_MOA, "moa:CreateTransformsInfoProfile");
			Element ctix  = result.createElementNS(NS_MOA, "moa:CreateTransformsInfo");
			Element dts = result.createElementNS(NS_DSIG, "dsig:Transforms");
		
			Element dt = result.createElementNS(NS_DSIG, "dsig:Transform");
			// The enveloped-signature transform always comes first; the XSLT transform follows
			// only when a signature stylesheet is present.
			dt.setAttributeNS(NS_DSIG, "Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			dts.appendChild(dt);
			if (deckblatt.getSstylesheet() != null)
			{
				Element dt2 = result.createElementNS(NS_DSIG, "dsig:Transform");
				dt2.setAttributeNS(NS_DSIG, "Algorithm", "http://www.w3.org/TR/1999/REC-xslt-19991116");
		
				Document stylesheet = null;
				try {
					ByteArrayInputStream bis = new ByteArrayInputStream(deckblatt.getSstylesheet());
					
					DocumentBuilderFactory factory     = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					// do not resolve external entities
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder     = factory.newDocumentBuilder();
					// A stylesheet that does not parse is reported as code 5000.
					stylesheet = builder.parse(bis);
				} catch (SAXException se) {						
					logger.warn("SAXException", se);
					throw new MoaException(5000,"Unclassified error while handling request.");
				} catch (IOException ioe) {
					logger.warn("IOException", ioe);
					throw new MoaException(5000,"Unclassified error while handling request.");
				}

				// A deep import is needed because a node from another document cannot be appended
				// here directly.
				Node xslt = result.importNode(stylesheet.getDocumentElement(), true);
				dt2.appendChild(xslt);
				dts.appendChild(dt2);
			}
			Element fdmx = result.createElementNS(NS_MOA, "moa:FinalDataMetaInfo");
			Element mimex = result.createElementNS(NS_MOA, "moa:MimeType");
			// Declares the MIME type the cover document has after the transforms.
			mimex.appendChild(result.createTextNode(deckblatt.getResultingMimetype()));
		
			// Appended right after the key identifier, so the cover entry precedes every payload
			// entry and the CreateSignatureInfo appended at the end.
			signatureinfo.appendChild(doix);
			doix.appendChild(dataobjectx);
			doix.appendChild(ctipx);
			ctipx.appendChild(ctix);
			ctix.appendChild(dts);
			ctix.appendChild(fdmx);
			fdmx.appendChild(mimex);
		
			// Insert payloaddata
			if (payload != null)
			{
				// Payload entries follow the set's iteration order.
				Iterator i = payload.iterator();
				while (i.hasNext())
				{
					Payload p = (Payload)i.next();
					// first add <DataObjectInfo> Structure="detached"
					Element doi = result.createElementNS(NS_MOA, "moa:DataObjectInfo");
					doi.setAttributeNS(NS_MOA, "Structure", "detached");
					doi.setAttributeNS(NS_MOA, "ChildOfManifest", "true");
					Element dataobject = result.createElementNS(NS_MOA, "moa:DataObject");
					dataobject.setAttributeNS(NS_MOA, "Reference", p.getFilename());
		
					// encode everything as base64
					String content = null;
					try {
						// Unflagged data is encoded, while flagged data is taken as Base64 text
						// already, so the element holds Base64 text in both cases.
						if (p.getBase64() == false)
							// use the base64-codec lib
							content = Base64.encodeBytes(p.getDataAsByteArray());
						else
							content = new String(p.getDataAsByteArray());
					} catch (IOException e) {
						logger.warn("IOException...", e);
						throw new MoaException(5000,"Unclassified error while handling request.");
					}
		
					// TO BASE 64!!!!!!!
					Element b64content = result.createElementNS(NS_MOA, "moa:Base64Content");
					b64content.appendChild(result.createTextNode(content));
					dataobject.appendChild(b64content);
					signatureinfo.appendChild(doi);
					doi.appendChild(dataobject);
					// Payload entries carry no transforms, only the declared MIME type.
					Element ctip = result.createElementNS(NS_MOA, "moa:CreateTransformsInfoProfile");
					Element cti  = result.createElementNS(NS_MOA, "moa:CreateTransformsInfo");
					Element fdm = result.createElementNS(NS_MOA, "moa:FinalDataMetaInfo");
					Element mime = result.createElementNS(NS_MOA, "moa:MimeType");
					mime.appendChild(result.createTextNode(p.getMimetype()));
		
					doi.appendChild(ctip);
					ctip.appendChild(cti);
					cti.appendChild(fdm);
					fdm.appendChild(mime);
				}
			}
		
			// deckblatt ... nothing more
			Element csi = result.createElementNS(NS_MOA, "moa:CreateSignatureInfo");
			Element cse = result.createElementNS(NS_MOA, "moa:CreateSignatureEnvironment");
			Element xmlcontent = result.createElementNS(NS_MOA, "moa:XMLContent");
		
		
			// add the xml content of the deckblatt ...
			// here, a bytearray is present => we parse this
		
			Document doc = null;
			try {
				// Parsed with the same external-entity settings as the stylesheet; failures map to
				// code 5000.
				ByteArrayInputStream bis = new ByteArrayInputStream(deckblatt.getData());
				
				DocumentBuilderFactory factory     = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder     = factory.newDocumentBuilder();
				doc = builder.parse(bis);
			} catch (SAXException se) {						
				logger.warn("SAXException", se);
				throw new MoaException(5000,"Unclassified error while handling request.");
			} catch (IOException ioe) {
				logger.warn("IOException", ioe);
				throw new MoaException(5000,"Unclassified error while handling request.");
			}

			if (doc == null)
				throw new MoaException("Invalid XMLContent");

			// The whole cover document is copied into the request as the content to be signed.
			Node deckblattRoot = result.importNode(doc.getDocumentElement(), true);
			xmlcontent.appendChild(deckblattRoot);
		
			Element csep = result.createElementNS(NS_MOA, "moa:CreateSignatureEnvironmentProfile");
			Element csl  = result.createElementNS(NS_MOA, "moa:CreateSignatureLocation");
			// The XPath and its index from the cover document tell the service where in that
			// content to place the signature.
			csl.appendChild(result.createTextNode(deckblatt.getXpath()));
			csl.setAttributeNS(NS_MOA, "Index", Integer.toString(deckblatt.getXpathIndex()));

			signatureinfo.appendChild(csi);
			csi.appendChild(cse);
			cse.appendChild(xmlcontent);
			csi.appendChild(csep);
			csep.appendChild(csl);
		
			return result;
		} catch (ParserConfigurationException pce) {
			logger.warn("ParserConfigException", pce);
			throw new MoaException(pce);
		}
	}
}
