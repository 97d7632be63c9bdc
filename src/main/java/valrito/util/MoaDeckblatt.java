/*
 * Builds the delivery-information XML for one request and returns it as an in-memory XmlDocument.
 * Sender details come from the configured sender profile. Receiver identity and postal addresses
 * come from the request's recipient. Meta information and attachment file names come from the
 * request itself. The three namespace URIs are read once when the class loads, and every call
 * shares them. On an XML or IO failure, the method logs the error and still returns the document
 * shell.
 */
package valrito.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.Request;
import valrito.modell.XmlDocument;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MoaDeckblatt
{
	/**
	 * Namespace URIs for the default mzs namespace and for the p and xsi prefixes, read once at
	 * class load from the Namespaces section of MoaConfig and shared by every call.
	 */
	private static String NS_MZS, NS_P, NS_XSI;
	static 
	{
		MoaConfig mcfg = new MoaConfig();
		NS_MZS = mcfg.getProperty("mzs","Namespaces");
		NS_P = mcfg.getProperty("p1","Namespaces");
		NS_XSI = mcfg.getProperty("xsi","Namespaces");
	}
	
	private static Logger logger = Logger.getLogger(MoaDeckblatt.class);
	/**
	 * The document gets the file name deckblatt.xml and the profile id deckblatt. The request's
	 * recipient, delivery quality, timestamp and id are dereferenced, so they must be set before
	 * the call.
	 */
	public XmlDocument makeDeckblatt(Request r)
	{
		XmlDocument db = new XmlDocument();
		db.setFilename("deckblatt.xml");
		db.setXmlProfileId("deckblatt");
		
		MoaConfig mcfg = new MoaConfig();
		// All sender fields below are read from this Properties set, selected by the request's
		// sender profile. Its keys are fullName, countryCode, postalCode, municipality,
		// streetName, buildingNumber, unit and senderEmail.
		Properties senderProb = mcfg.getSenderInfo(r.getSenderProfileId());
		
		try
		{
			DocumentBuilderFactory dobf = DocumentBuilderFactory.newInstance();
			
			DocumentBuilder dob = dobf.newDocumentBuilder();
			Document result = dob.newDocument();
			
			Element root = result.createElementNS(NS_MZS, "DeliveryInformation");
		    // The namespace declarations are added as attributes in the XMLNS namespace. This
		    // makes the serialized root carry the default namespace plus the p and xsi prefixes
		    // that child elements such as p:FullName rely on.
		    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS_MZS);
		    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:p", NS_P); 
		    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", NS_XSI);
  
		    // Sender
		    Element sender = result.createElementNS(NS_MZS, "Sender");
		    Element organisation = result.createElementNS(NS_MZS, "Organisation");
		    Element fullName = result.createElementNS(NS_P, "p:FullName");
		    fullName.appendChild(result.createTextNode(senderProb.getProperty("fullName")));
		    organisation.appendChild(fullName);
		    
		    Element postalAddress = result.createElementNS(NS_P, "p:PostalAddress");
		    Element countryCode = result.createElementNS(NS_P, "p:CountryCode");
		    countryCode.appendChild(result.createTextNode(senderProb.getProperty("countryCode")));
		    Element postalCode = result.createElementNS(NS_P, "p:PostalCode");
		    postalCode.appendChild(result.createTextNode(senderProb.getProperty("postalCode")));
		    Element municipality = result.createElementNS(NS_P, "p:Municipality");
		    municipality.appendChild(result.createTextNode(senderProb.getProperty("municipality")));
		    Element deliveryAddress = result.createElementNS(NS_P, "p:DeliveryAddress");
		    Element streetName =result.createElementNS(NS_P, "p:StreetName");
		    streetName.appendChild(result.createTextNode(senderProb.getProperty("streetName")));
		    Element buildingNumber = result.createElementNS(NS_P, "p:BuildingNumber");
		    buildingNumber.appendChild(result.createTextNode(senderProb.getProperty("buildingNumber")));
		    Element unit = result.createElementNS(NS_P, "p:Unit");
		    unit.appendChild(result.createTextNode(senderProb.getProperty("unit")));
		    
		    // Append order fixes child order in the output. DeliveryAddress holds StreetName,
		    // BuildingNumber and Unit. PostalAddress then holds CountryCode, PostalCode,
		    // Municipality and DeliveryAddress.
		    deliveryAddress.appendChild(streetName);
		    deliveryAddress.appendChild(buildingNumber);
		    deliveryAddress.appendChild(unit);
		    
		    postalAddress.appendChild(countryCode);
		    postalAddress.appendChild(postalCode);
		    postalAddress.appendChild(municipality);
		    postalAddress.appendChild(deliveryAddress);
		    
		    Element internetAddress = result.createElementNS(NS_P, "p:InternetAddress");
		    Element addr = result.createElementNS(NS_P, "p:Address");
		    internetAddress.appendChild(addr);
		    addr.appendChild(result.createTextNode(senderProb.getProperty("senderEmail")));
		    
		    
		    sender.appendChild(organisation);
		    sender.appendChild(postalAddress);
		    sender.appendChild(internetAddress);
		    
		    root.appendChild(sender);
		    // ende sender
		    
		    // receiver
		    Element receiver = result.createElementNS(NS_MZS, "Receiver");
		    // Exactly one identity element is written. When the flag is true it is a
		    // PhysicalPerson with given and family name; otherwise it is a CorporateBody with the
		    // full name.
		    if (r.getRcpt().getPhysicalPerson())
		    {
		        Element person = result.createElementNS(NS_P, "p:PhysicalPerson");
		        Element name = result.createElementNS(NS_P, "p:Name");
		        Element vname = result.createElementNS(NS_P, "p:GivenName");
		        vname.appendChild(result.createTextNode(r.getRcpt().getGivenname()));
		        Element nname = result.createElementNS(NS_P, "p:FamilyName");
		        nname.appendChild(result.createTextNode(r.getRcpt().getFamilyname()));
		        name.appendChild(vname);
		        name.appendChild(nname);
		        person.appendChild(name);
		        receiver.appendChild(person);
		    } else
		    {
		        Element company = result.createElementNS(NS_P, "p:CorporateBody");
		        Element fname = result.createElementNS(NS_P, "p:FullName");
		        fname.appendChild(result.createTextNode(r.getRcpt().getFullname()));
		        company.appendChild(fname);
		        receiver.appendChild(company);
		    }
		    
		    // One PostalAddress is written per set entry, in the set's iteration order, and a null
		    // set writes none. Unlike the sender block, these addresses carry no CountryCode or
		    // Unit.
		    Set pA = r.getRcpt().getPostaladdress();
		    if (pA != null)
		    {
		        for (Iterator i = pA.iterator(); i.hasNext();)
		        {
		            Postaladdress postal = (Postaladdress) i.next();
		            Element receiverPostalAddress = result.createElementNS(NS_P, "p:PostalAddress");
		            Element receiverPostalCode = result.createElementNS(NS_P, "p:PostalCode");
		            receiverPostalCode.appendChild(result.createTextNode(postal.getPostalcode()));
		            Element receiverMunicipality = result.createElementNS(NS_P, "p:Municipality");
		            receiverMunicipality.appendChild(result.createTextNode(postal.getMunicipality()));
		            Element receiverDeliveryAddress = result.createElementNS(NS_P, "p:DeliveryAddress");
		            Element receiverStreetName = result.createElementNS(NS_P, "p:StreetName");
		            receiverStreetName.appendChild(result.createTextNode(postal.getStreetname()));
		            Element buildingNr = result.createElementNS(NS_P, "p:BuildingNumber");
		            buildingNr.appendChild(result.createTextNode(postal.getBuilding()));
		            receiverDeliveryAddress.appendChild(receiverStreetName);
		            receiverDeliveryAddress.appendChild(buildingNr);
		            receiverPostalAddress.appendChild(receiverPostalCode);
		            receiverPostalAddress.appendChild(receiverMunicipality);
		            receiverPostalAddress.appendChild(receiverDeliveryAddress);
		            
		            receiver.appendChild(receiverPostalAddress);
		        }
		    }
		    root.appendChild(receiver);
		    // ende receiver
		    
		    // MetaInformation
		    Element meta = result.createElementNS(NS_MZS, "MetaInformation");
		    Element mzsid = result.createElementNS(NS_MZS, "MZSDeliveryID");
		    // The delivery id is the request id with an MZS prefix, so id 42 becomes MZS42.
		    mzsid.appendChild(result.createTextNode("MZS"+r.getId()));
		    Element deliveryquality = result.createElementNS(NS_MZS, "DeliveryQuality");
		    deliveryquality.appendChild(result.createTextNode(r.getDeliveryQuality().getName()));
		    Element date = result.createElementNS(NS_MZS, "Date");
		    // Only the calendar date of the request timestamp is kept, as year-month-day, and the
		    // time of day is dropped.
		    SimpleDateFormat fmtd = new SimpleDateFormat("yyyy-MM-dd");
		    date.appendChild(result.createTextNode(fmtd.format(r.getTs())));
		    meta.appendChild(mzsid);
		    meta.appendChild(deliveryquality);
		    meta.appendChild(date);
		    root.appendChild(meta);
		    // ende metainformation
		    
		    // attachments
		    Element attachments = result.createElementNS(NS_MZS, "Attachments");
		    // Each payload contributes only its file name. A null payload set still writes an
		    // empty Attachments element.
		    Set pl = r.getPayload();
		    if (pl != null)
		    {
		        for (Iterator i = pl.iterator(); i.hasNext();)
		        {
		            Payload p = (Payload) i.next();
		            Element filename = result.createElementNS(NS_MZS, "FileName");
		            filename.appendChild(result.createTextNode(p.getFilename()));
		            attachments.appendChild(filename);
		        }
		    }
		    root.appendChild(attachments);
		    // 	ende attachments
		    
		    
		    result.appendChild(root);
		    
			// The finished document is serialized into an in-memory buffer. Its bytes become the
			// XmlDocument's data only if serialization completes.
			XMLSerializer serializer = new XMLSerializer();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			serializer.setOutputByteStream(bos);
			serializer.serialize(result);
			
			db.setData(bos.toByteArray());
		}
		catch (IOException ioe)
		{
			// On either exception the failure is only logged. The XmlDocument is still returned
			// with its file name and profile id, but with no data set.
			logger.warn("IO Exception",ioe);
		}
		catch (ParserConfigurationException pce)
	    {
			logger.warn("ParserConfigException",pce);
		}
	
		return db;
	}

}
