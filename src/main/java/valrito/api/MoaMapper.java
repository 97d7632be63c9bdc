/*
 * Maps an incoming delivery request XML document onto persistent Hibernate entities: a Request,
 * its receiver Rcpt with contact and identification rows, and its payloads. saveRequest is the
 * entry point. It builds the Rcpt through saveRcpt and reads the metadata through the small
 * getters. It then resolves the DeliveryQuality and the initial Status, checks that the receiver
 * is complete, saves the Request and finally calls getPayload to attach the XML document, binary
 * documents, document references and SOAP attachments. Input problems surface as MoaException,
 * some carrying numeric codes. Namespace and bPK settings are read once from MoaConfig when the
 * class is initialised.
 */
package valrito.api;

import at.gv.egovernment.moa.util.DOMUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;

import valrito.Constants;
import valrito.modell.DeliveryQuality;
import valrito.modell.Identification;
import valrito.modell.Internetaddress;
import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.Rcpt;
import valrito.modell.Request;
import valrito.modell.Status;
import valrito.modell.Telephone;
import valrito.modell.XmlDocument;
import valrito.modell.Zuseserver;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;
import valrito.util.MoaXPath;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.Attachments;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MoaMapper {

	/**
	 * Namespace URI passed to getAttributeNS when reading xsi:type on a generic Person element,
	 * taken from the "Namespaces" configuration section.
	 */
	private static String NS_XSI;
	/**
	 * Identification type that marks a value as the delivery bPK; a match against this or
	 * BPK_TYPEV copies the value into Rcpt.zusebpk.
	 */
	private static String BPK_TYPE;
	private static String BPK_TYPEV;
    /**
     * Shared configuration used by the static initialiser and by getSenderProfileId.
     */
    private static MoaConfig mcfg = null;
	
	static {
		// mcfg must be created before the three lookups below read from it.
		mcfg = new MoaConfig();
		NS_XSI = mcfg.getProperty("xsi","Namespaces");
		BPK_TYPE = mcfg.getProperty("bereichskennung"); 
		BPK_TYPEV = mcfg.getProperty("bereichskennung_ver"); 
	}
	
    private static Logger logger = Logger.getLogger(MoaMapper.class);

	/**
	 * Returns null for a null document. The receiver is built first because the server lookup and
	 * the completeness checks below depend on it.
	 */
	public static Request saveRequest(Session sess, Document in) throws HibernateException,MoaException {
		if (in==null)
            return null;
		
		Request r = new Request();
        
		// saveRcpt persists the receiver and its child rows through the session returned by
		// HibernateUtil.getCurrentSession().
		Rcpt rcpt = saveRcpt(HibernateUtil.getCurrentSession(),in);
		r.setRcpt(rcpt);
        // RequiresEncryption is read before the server lookup, because getZuseServer uses it to
        // decide whether a missing X509 element is an error.
        r.setRequiresEncryption(getRequiresEncryption(in));
        r.setZuseserver(getZuseServer(in, rcpt, r.getRequiresEncryption()));
        
		r.setSenderProfileId(getSenderProfileId(in));
        r.setSignatureProfileId(getSignatureProfileId(in));
        r.setAppDeliveryId(getAppDeliveryId(in));
        
        try {
        	// The delivery quality name is bound as a string parameter. An empty result makes
        	// get(0) throw IndexOutOfBoundsException, which becomes code 3002. A missing
        	// DeliveryQuality element already throws inside getDeliveryQuality before the query
        	// runs.
        	r.setDeliveryQuality((DeliveryQuality)sess
        		.find("from dq in class valrito.modell.DeliveryQuality where "+
        			  "name=?", getDeliveryQuality(in), Hibernate.STRING
        		).get(0));
        } catch (IndexOutOfBoundsException iob) {
            throw new MoaException(3002,"DeliveryQuality ("+getDeliveryQuality(in)+") unknown.");
        }        
		// Every new request starts with the Status whose id is 0.
		r.setStatus((Status)sess.load(Status.class,new Long(0L)));
        // The completeness checks run only when no identification of a bPK type set zusebpk. With
        // a delivery bPK, the name, address and birth-date checks are all skipped.
        if (rcpt.getZusebpk()==null) {
			if (rcpt.getPhysicalPerson()) {
	            if (rcpt.getGivenname()==null)
	                throw new MoaException("GivenName missing");
	            if (rcpt.getFamilyname()==null)
	                throw new MoaException("FamilyName missing");
				// A physical person needs a birth date when the delivery quality is named "RSa".
				if (r.getDeliveryQuality().getName().equals("RSa")&&rcpt.getDateofbirth()==null)
					throw new MoaException("DateOfBirth missing");
			} else {
				if (rcpt.getFullname()==null)
	                throw new MoaException("Fullname missing");
			}
			// hasBPK counts an Identification of any type, so one identification, postal address
			// or internet address satisfies this check.
			if (!hasBPK(rcpt)&&!hasPostAddress(rcpt)&&!hasInternetAddress(rcpt))
	            throw new MoaException("BPK or Address Missing");
	            
	        // Any identification on a physical person also requires a birth date, whatever the
	        // delivery quality.
	        if (rcpt.getPhysicalPerson()&&hasBPK(rcpt)&&rcpt.getDateofbirth()==null)
	            throw new MoaException("DateOfBirth missing");
        }      
        // The creation time and the retry time both start at the current time.
        r.setTs(new Date());
        r.setRetryTs(new Date());
		// The Request is saved before payloads are collected; getPayload then links each Payload
		// back through setRequest(r) and the XML document through setXmlDocument.
		sess.save(r);
        getPayload(HibernateUtil.getCurrentSession(),r,in);
        return r;
	}
	
	/**
	 * Returns null for a null document. Decides the person kind, fills name or corporate fields,
	 * then creates Telephone, Internetaddress, Postaladdress and Identification rows. Each row is
	 * saved and added to the receiver's collections, which the has* helpers later inspect.
	 */
	public static Rcpt saveRcpt(Session sess, Document in) throws HibernateException,MoaException {
		if (in==null)
    	    return null;
    	    
		Rcpt rcpt = new Rcpt();
    	
		// A receiver is given either as an explicit PhysicalPerson or CorporateBody element, or as
		// a generic Person whose xsi:type selects the kind.
		Element physicalPerson = MoaXPath.getFirstElement(in.getDocumentElement(),"mzs:Receiver/p:PhysicalPerson");			
		Element corporateBody = MoaXPath.getFirstElement(in.getDocumentElement(),"mzs:Receiver/p:CorporateBody");			
		// If no Person element exists, p is null and the attribute read throws
		// NullPointerException. The catch below swallows it, so the person-type check further down
		// reports "Unknown PersonType".
		try {
    		if (physicalPerson==null && corporateBody==null) {
    			Element p =  MoaXPath.getFirstElement(in.getDocumentElement(),"mzs:Receiver/p:Person");
				// indexOf accepts any prefixed form of the type name, for example
				// "p:PhysicalPersonType".
				if (p.getAttributeNS(NS_XSI, "type").indexOf("PhysicalPersonType")!=-1)
			   		physicalPerson = p;
			   	else if (p.getAttributeNS(NS_XSI, "type").indexOf("CorporateBodyType")!=-1)
					corporateBody = p;
    		}
    	} catch (Exception e) {
    		// a missing or untyped Person is reported below as unknown person type
    	}
		
		if (physicalPerson!=null) {
	    	rcpt.setPhysicalPerson(true);
	    	
            // GivenName is optional here; saveRequest requires it only when there is no delivery
            // bPK.
            String givenName = MoaXPath.getFirstString(physicalPerson,"p:Name/p:GivenName/text()");
            if (givenName!=null)
	    	    rcpt.setGivenname(givenName);
	    	Element name= MoaXPath.getFirstElement(physicalPerson,"p:Name/p:FamilyName");
			if (name!=null) { 
				// Only the prefix and primary attributes are used. primary becomes false only for
				// the exact value "false", so primary="FALSE" is stored as true.
				NamedNodeMap atts = name.getAttributes();
				for (int i=0; i < atts.getLength(); i++) {
					if (atts.item(i).getLocalName().equals("prefix")) {
						rcpt.setPrefix(atts.item(i).getNodeValue());
					} else if (atts.item(i).getLocalName().equals("primary")) {
						rcpt.setPrimary(!atts.item(i).getNodeValue().equals("false"));
					}
				}
				// The XPath query checks that text exists, but the stored value is taken from the
				// first child node of FamilyName.
				String familyName = MoaXPath.getFirstString(physicalPerson,"p:Name/p:FamilyName/text()");
				if (familyName!=null)
					rcpt.setFamilyname(name.getFirstChild().getNodeValue());
			}
			sess.save(rcpt);
			// SimpleDateFormat is lenient by default, so "2000-13-01" parses as 2001-01-01.
			// parse(String) also ignores text after a valid date.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			String dateofbirth = MoaXPath.getFirstString(physicalPerson,"p:DateOfBirth/text()");
			if (dateofbirth!=null) {
				try {
					Date dob = fmt.parse(dateofbirth);
					// Only future dates fail. A birth date of today parses to midnight, which lies
					// before the current time, so it passes.
					if (new Date().before(dob))
						throw new MoaException("DateOfBirth is in the Future ...");
					rcpt.setDateofbirth(dob);
				} catch (ParseException pe) {
					throw new MoaException("Unparseable Date ...");
				}
			}
		} else if (corporateBody!=null) {
			// FullName and Organisation may be null here; saveRequest requires Fullname only when
			// there is no delivery bPK.
			logger.debug("Corporate Body");
			rcpt.setPhysicalPerson(false);
			rcpt.setFullname(MoaXPath.getFirstString(corporateBody,"p:FullName/text()"));
			rcpt.setOrganisation(MoaXPath.getFirstString(corporateBody,"p:Organisation/text()"));
		} else {
			    throw new MoaException("Unknown PersonType");
		}
		sess.save(rcpt);
			
		// If any p:Address element exists, all three address kinds are read from p:Address
		// filtered by xsi:type, and untyped TelephoneAddress, InternetAddress and PostalAddress
		// elements are ignored. Otherwise only the untyped element names are read.
		boolean typedAddresses = false;
	    if (MoaXPath.getFirstElement(in.getDocumentElement(),"mzs:Receiver/p:Address")!=null)
	    	typedAddresses = true;
	
		Element[] telephone = null;
		if (!typedAddresses)
			telephone = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:TelephoneAddress");
		else 
			telephone = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:Address[contains(@xsi:type,'TelephoneAddressType')]");
	
		// Every telephone element must carry a Number, or the whole receiver is rejected.
		for (int i=0;i<telephone.length;i++) {
			Telephone tel = new Telephone();
			tel.setRcpt(rcpt);
			tel.setValue(MoaXPath.getFirstString(telephone[i],"p:Number/text()"));
			if (tel.getValue()==null)
				throw new MoaException("Telephone number missing");
			sess.save(tel);
			rcpt.addTelephone(tel);
		
		}

		Element[] internet = null;
		if (!typedAddresses)
			internet = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:InternetAddress");
		else 
			internet = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:Address[contains(@xsi:type,'InternetAddressType')]");
		
		// Internet addresses without Address text are skipped silently rather than rejected.
		for (int i=0;i<internet.length;i++) {
			String e = MoaXPath.getFirstString(internet[i],"p:Address/text()");
			if (e!=null) {
				Internetaddress email = new Internetaddress();
				email.setRcpt(rcpt);
				email.setValue(e);
				sess.save(email);
				rcpt.addInternetaddress(email);
			}
		}

		Element[] post = null;
		if (!typedAddresses)
			post = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:PostalAddress");
		else 
			post = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver/p:Address[contains(@xsi:type,'PostalAddressType')]");

		for (int i=0;i<post.length;i++) {
			logger.debug("Postaladdress ...");
			Postaladdress addr = new Postaladdress();
			addr.setRcpt(rcpt);
	
			// A CountryCode longer than two characters is rejected, while shorter values such as
			// "A" pass. A missing code is replaced with "AT".
			addr.setCountrycode(MoaXPath.getFirstString(post[i],"p:CountryCode/text()"));
			//TODO check country code format
			if (addr.getCountrycode()!=null && addr.getCountrycode().length()>2)
				throw new MoaException("Invalid CountryCode");
			if (addr.getCountrycode()==null){
				logger.debug("No country code set, setting default country code \"AT\"");
				addr.setCountrycode("AT");
			}
			// PostalCode, Municipality, StreetName and BuildingNumber are required; Unit and
			// DoorNumber may be null.
			addr.setPostalcode(MoaXPath.getFirstString(post[i],"p:PostalCode/text()"));
			if (addr.getPostalcode()==null)
				throw new MoaException("PostalCode missing");
			addr.setMunicipality(MoaXPath.getFirstString(post[i],"p:Municipality/text()"));
			if (addr.getMunicipality()==null)
				throw new MoaException("Municipality missing");
	
			addr.setStreetname(MoaXPath.getFirstString(post[i],"p:DeliveryAddress/p:StreetName/text()"));
			if (addr.getStreetname()==null)
				throw new MoaException("StreetName missing");
			addr.setBuilding(MoaXPath.getFirstString(post[i],"p:DeliveryAddress/p:BuildingNumber/text()"));
			if (addr.getBuilding()==null)
				throw new MoaException("BuildingNumber missing");
			addr.setUnit(MoaXPath.getFirstString(post[i],"p:DeliveryAddress/p:Unit/text()"));
			addr.setDoor(MoaXPath.getFirstString(post[i],"p:DeliveryAddress/p:DoorNumber/text()"));
			sess.save(addr);
			rcpt.addPostaladdress(addr);
		}
		
		// The descendant axis finds Identification elements at any depth under Receiver, including
		// inside PhysicalPerson or CorporateBody. Value and Type must both be non-blank.
		Element[] ident = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Receiver//p:Identification");
		for (int i=0;i<ident.length;i++) {
			Identification id = new Identification();
			id.setRcpt(rcpt);
			id.setValue(MoaXPath.getFirstString(ident[i],"p:Value/text()"));
			if (id.getValue()==null || id.getValue().trim().equals(""))
				throw new MoaException("ID Value missing");
			id.setIdType(MoaXPath.getFirstString(ident[i],"p:Type/text()"));
			if (id.getIdType()==null || id.getIdType().trim().equals(""))
				throw new MoaException("ID Type missing");
			sess.save(id);
			rcpt.addIdentification(id);
			// The type is compared after trimming, but it is stored untrimmed. If several
			// identifications match, the last one's value becomes zusebpk.
			if (id.getIdType().trim().equals(BPK_TYPE)||id.getIdType().trim().equals(BPK_TYPEV)) {
				rcpt.setZusebpk(id.getValue());
			}
		}
		
		return rcpt;
	}
	/**
	 * Collects payload from four sources in order: an optional XMLDocument, non-nil BinaryDocument
	 * elements, non-nil DocumentReference elements and the attachments of the current Axis
	 * request. It then rejects empty Payload elements and requests that end with neither an
	 * XmlDocument nor any Payload.
	 */
	public static void getPayload(Session sess, Request r, Document in) throws MoaException {
		Element xmldoc = MoaXPath.getFirstElement(in.getDocumentElement(),"mzs:XMLDocument");
		if (xmldoc!=null) {
			XmlDocument xmldocument = new XmlDocument();
			xmldocument.setXmlProfileId(MoaXPath.getFirstString(xmldoc,"mzs:XMLProfileID/text()"));
            // Without an XMLProfileID, the MIME types, file name, signature XPath and signature
            // stylesheet must all be supplied inline. With one, the code only checks that the
            // profile exists in the configuration.
            if (xmldocument.getXmlProfileId()==null) {
                xmldocument.setMimetype(MoaXPath.getFirstString(xmldoc,"mzs:MIMEType/text()"));
                xmldocument.setResultingMimetype(MoaXPath.getFirstString(xmldoc,"mzs:ResultingMIMEType/text()"));
                xmldocument.setFilename(MoaXPath.getFirstString(xmldoc,"mzs:FileName/text()"));
                xmldocument.setXpath(MoaXPath.getFirstString(xmldoc,"mzs:SignatureXPath/text()"));
                // The Index attribute is optional. "2" is stored as 2, while "two" raises an
                // exception.
                String idx = MoaXPath.getFirstString(xmldoc,"mzs:SignatureXPath/@Index");
                try {
                    if (idx!=null)
	                    xmldocument.setXpathIndex(Integer.parseInt(idx));
                } catch (NumberFormatException nfe) {
                    throw new MoaException("XPath Index unparseable (Integer expected)");
                }
                xmldocument.setPstylesheetName(MoaXPath.getFirstString(xmldoc,"mzs:PreviewStylesheet/mzs:FileName/text()"));

                if (xmldocument.getMimetype()==null)
                    throw new MoaException("XMLDocument/MIMEType or XMLProfileID missing");
				// The MIME type check only looks for a "/". "text/xml" passes, and "xml" fails.
				if (xmldocument.getMimetype().indexOf("/")==-1)
					throw new MoaException("Illegal MIMEType");

                if (xmldocument.getResultingMimetype()==null)
                    throw new MoaException("XMLDocument/ResultingMIMEType or XMLProfileID missing");
				if (xmldocument.getResultingMimetype().indexOf("/")==-1)
					throw new MoaException("Illegal MIMEType");
                if (xmldocument.getFilename()==null)
                    throw new MoaException("XMLDocument/FileName or XMLProfileID missing");
                if (xmldocument.getXpath()==null)
                    throw new MoaException("SignatureXPath or XMLProfileID missing");
        		try {
        			Element stylesheet
        				= MoaXPath.getFirstElement(xmldoc,"mzs:SignatureStylesheet/mzs:XMLContent");
        			XMLSerializer serializer = new XMLSerializer();
        			ByteArrayOutputStream bos = new ByteArrayOutputStream();
        			serializer.setOutputByteStream(bos);
                    DocumentFragment df = in.createDocumentFragment();
        			// Skips leading nodes whose DOM name starts with '#', such as #text, #comment
        			// and #cdata-section, to reach the first element child. Only that element is
        			// serialized; later siblings are ignored.
        			if (stylesheet!=null) {
            			Node tmp = stylesheet.getFirstChild();
            			while (tmp!=null&&tmp.getNodeName().charAt(0)=='#') {
            				tmp=tmp.getNextSibling();
            			}
						if (tmp!=null) {
              				// appendChild moves the node out of the input document into the
              				// fragment, so the stylesheet element is removed from the input.
              				df.appendChild(tmp);
              				serializer.serialize(df);
							xmldocument.setSstylesheet(bos.toByteArray());
						}
					}
                } catch (IOException ioe) {
                    logger.warn("IO Exception",ioe);
			    }
                if (xmldocument.getSstylesheet()==null)
                    throw new MoaException("SignatureStylesheet or XMLProfileID missing");
				try {
					Element stylesheet
						= MoaXPath.getFirstElement(xmldoc,"mzs:PreviewStylesheet/mzs:XMLContent");
					XMLSerializer serializer = new XMLSerializer();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					serializer.setOutputByteStream(bos);
					DocumentFragment df = in.createDocumentFragment();
					if (stylesheet!=null) {
						Node tmp = stylesheet.getFirstChild();
						while (tmp!=null&&tmp.getNodeName().charAt(0)=='#') {
							tmp=tmp.getNextSibling();
						}
						if (tmp!=null) {
							df.appendChild(tmp);
							serializer.serialize(df);
							xmldocument.setPstylesheet(bos.toByteArray());
						}
					}
				} catch (IOException ioe) {
					logger.warn("IO Exception",ioe);
				}
				// The preview stylesheet content and its file name must be both present or both
				// absent. For example, content with an empty FileName is rejected.
				if (xmldocument.getPstylesheet()==null && xmldocument.getPstylesheetName()!=null && !xmldocument.getPstylesheetName().equals("") ||
				    xmldocument.getPstylesheet()!=null && (xmldocument.getPstylesheetName()==null || xmldocument.getPstylesheetName().equals("")))
					throw new MoaException("PreviewStylesheet incomplete");
			} else {
                // The profile is looked up in the section "XmlProfile/<id>", and an empty property
                // set means the profile is unknown.
                MoaConfig mcfg = new MoaConfig();
                Properties xp = mcfg.getProperties("XmlProfile/"+xmldocument.getXmlProfileId());
                if (xp.size()==0)
                    throw new MoaException("XmlProfileID ("+xmldocument.getXmlProfileId()+") not found");
            }
    		try {
    			// Unlike the stylesheets, the payload element is deep-copied with importNode into
    			// a fresh Document, so the input tree stays intact.
    			Element	content = MoaXPath.getFirstElement(xmldoc,"mzs:XMLContent");
		        XMLSerializer serializer = new XMLSerializer();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		serializer.setOutputByteStream(bos);
            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	DocumentBuilder db = dbf.newDocumentBuilder();
            	Document df = db.newDocument();
				// This MoaException propagates, and so do the Hibernate, IO and parser exceptions
				// below once they are logged.
				if (content==null)
					throw new MoaException("no payload found");
				Node tmp = content.getFirstChild();
                while (tmp!=null&&tmp.getNodeName().charAt(0)=='#') {
    	           	tmp=tmp.getNextSibling();
            	}
            	if (tmp==null)
        			throw new MoaException("no payload found");
    			df.appendChild(df.importNode(tmp,true));
	            serializer.serialize(df);
        		xmldocument.setData(bos.toByteArray());
                sess.save(xmldocument);
				r.setXmlDocument(xmldocument);
			} catch (HibernateException he) {
				logger.warn("Hibernate Exception",he);
				throw he;
			} catch (IOException ioe) {
		        logger.warn("IO Exception",ioe);
		        throw new MoaException(ioe);
			} catch (ParserConfigurationException pce) {
		        logger.warn("ParserConfigurationException",pce);	
		        throw new MoaException(pce);
			}
		}
	
		// BinaryDocument elements marked xsi:nil="true" are excluded. The Base64 text is stored as
		// bytes in the platform default charset without decoding, and base64=true records that it
		// is still encoded.
		Element[] base64 = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Payload/mzs:BinaryDocument[not(@xsi:nil='true')]");
		for (int i=0;i<base64.length;i++) {
			try {
				Payload p = new Payload();
				p.setRequest(r);
				String content = MoaXPath.getFirstString(base64[i],"mzs:Base64Content/text()");
				if (content==null)
					throw new MoaException("no payload found");
				p.setData(content.getBytes());
				p.setMimetype(MoaXPath.getFirstString(base64[i],"mzs:MIMEType/text()"));
				if (p.getMimetype()==null)
					throw new MoaException("no mimetype found");
				if (p.getMimetype().indexOf("/")==-1)
					throw new MoaException("Illegal MIMEType");
				p.setFilename(MoaXPath.getFirstString(base64[i],"mzs:FileName/text()"));
				if (p.getFilename()==null)
					throw new MoaException("no filename found");
				p.setBase64(true);
				sess.save(p);
				r.addPayload(p);
			} catch (HibernateException he) {
				logger.warn("Hibernate Exception",he);
				throw he;
			}	
		}
	
		// A document reference needs a URL, a MIME type and a FileName. MD5Checksum is optional
		// and is stored without being checked here.
		Element[] docref = MoaXPath.getAllElement(in.getDocumentElement(),"mzs:Payload/mzs:DocumentReference[not(@xsi:nil='true')]");
		for (int i=0;i<docref.length;i++) {
			try {
				Payload p = new Payload();
				p.setRequest(r);
				p.setUrl(MoaXPath.getFirstString(docref[i],"mzs:URL/text()"));
				if (p.getUrl()==null)
					throw new MoaException("no url found");
				p.setMimetype(MoaXPath.getFirstString(docref[i],"mzs:MIMEType/text()"));
				if (p.getMimetype()==null)
					throw new MoaException("no mimetype found");
				if (p.getMimetype().indexOf("/")==-1)
					throw new MoaException("Illegal MIMEType");
				p.setFilename(MoaXPath.getFirstString(docref[i],"mzs:FileName/text()"));
				if (p.getFilename()==null)
					throw new MoaException("no filename found");
				p.setMd5checksum(MoaXPath.getFirstString(docref[i],"mzs:MD5Checksum/text()"));
				p.setBase64(false);
				sess.save(p);
				r.addPayload(p);
			} catch (HibernateException he) {
				logger.warn("Hibernate Exception",he);
				throw he;
			}	
		}

	
		try {
			// Attachments are read from the current Axis MessageContext. Without a context, for
			// example outside an Axis call, this step adds nothing.
			MessageContext mc = MessageContext.getCurrentContext();
			if (mc!=null) {
				Message msg = mc.getRequestMessage();
				Attachments att = msg.getAttachmentsImpl();
				if (att!=null)	{
					Iterator i = att.getAttachments().iterator();
					while (i.hasNext()) {
						try {
							AttachmentPart ap = (AttachmentPart)i.next();
							InputStream is = ap.getDataHandler().getInputStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// Copies the stream in 1024-byte chunks until read returns 0 or -1.
							// The stream is closed in finally even if a read fails.
							byte[] b = new byte[1024];
							int n=0;
							try {
								while ((n=is.read(b,0,1024))>0) {
									bos.write(b,0,n);
								}
							} finally {
								is.close();
							}
							Payload p = new Payload();
							p.setRequest(r);
							p.setData((bos.toByteArray()));
							// Attachment payloads get no file name; the MIME type comes from the
							// part's content type.
							p.setMimetype(ap.getContentType());
							p.setBase64(false);
							sess.save(p);
							r.addPayload(p);
						} catch (HibernateException he) {
							logger.warn("Hibernate Exception",he);
							throw he;
						} catch (IOException ioe) {
		                    logger.warn("IO Exception",ioe);
						}
					}
				}
			}
		} catch (AxisFault af) {
	        logger.warn("Axis Fault",af);
		}  catch (SOAPException se) {
            logger.warn("SoapException",se);
		}


		// Rejects a Payload with neither child, or with both children nil. A Payload holding only
		// a nil BinaryDocument and no DocumentReference passes this check but contributes nothing.
		if (MoaXPath.getFirstElement(
			in.getDocumentElement(),
			"//mzs:Payload[not(mzs:BinaryDocument) and not(mzs:DocumentReference) or mzs:BinaryDocument[@xsi:nil='true'] and mzs:DocumentReference[@xsi:nil='true'] ]"
			)!=null)
			throw new MoaException("Empty Payload-Tag found");
		// At least one source must have produced content.
		if (r.getXmlDocument()==null && (r.getPayload()==null || r.getPayload().size()==0)) {
			logger.warn("NoPayload");
			throw new MoaException("No Payload found");
		}
	}
	
	/**
	 * Returns null when the request names no mzs:Server. Otherwise a delivery bPK is required
	 * (code 3001), and the ZUSEUrlID text and the optional X509 text are copied. A missing X509
	 * element fails with code 3005 when encryption is required. XPath errors become code 4005.
	 */
	private static Zuseserver getZuseServer(Document in, Rcpt rcpt, boolean requiresEncryption) throws MoaException {
        try {
            Element zuseElement = (Element)XPathAPI.selectSingleNode(in.getDocumentElement(),
            	"mzs:Server", Constants.NAMESPACE_NODE);
            if (zuseElement==null)
            	return null;
            logger.debug("Found explicit zuse server in request.");
            
            if (rcpt.getZusebpk()==null || rcpt.getZusebpk().length()==0) {
                logger.debug("No bPK found in request. Aborting.");
            	throw new MoaException(
            		3001,
            		"Delivery bPK must be set when skipping delivery head query.");
            }
            Zuseserver ret = new Zuseserver();
            ret.setBpk(rcpt.getZusebpk());
            Element zuseURLElement = (Element)XPathAPI.selectSingleNode(zuseElement,
            	"mzs:ZUSEUrlID", Constants.NAMESPACE_NODE);
            String zuseURL = DOMUtils.getText(zuseURLElement);
            ret.setUrl(zuseURL);
            
            Element x509Element = (Element)XPathAPI.selectSingleNode(zuseElement,
            	"mzs:X509", Constants.NAMESPACE_NODE);
            if (x509Element!=null) {
                logger.debug("X509 certificate present.");
                String x509String = DOMUtils.getText(x509Element);
                // An empty X509 element leaves the certificate unset, and this path does not check
                // requiresEncryption.
                if (x509String!=null && x509String.length()>0) {
                	// The certificate is stored as the bytes of the element text as given, without
                	// decoding.
                	ret.setCert(x509String.getBytes());
                }
            } else if (requiresEncryption) {
            	throw new MoaException(
            		3005,
            		"X.509 certificate missing in request.");
            } else {
                logger.debug("No X509 certificate present.");
            }
            
            return ret;
        }
        catch (TransformerException e) {
            logger.warn(e.getMessage(), e);
            throw new MoaException(
            	4005,
            	"Unclassified error reading delivery head response.");
        }
	}
	/**
	 * Returns "" for a null document. The profile must have a non-empty entry in the sender
	 * configuration; otherwise the method fails with code 3003.
	 */
	public static String getSenderProfileId(Document in) throws MoaException {
		if (in==null)
			return "";
		String profileID = MoaXPath.getFirstString(in.getDocumentElement(),"mzs:Sender/mzs:ProfileID/text()");
        Properties prob = mcfg.getSenderInfo(profileID);
        if (prob==null || prob.isEmpty()) {
            throw new MoaException(
            	3003,
            	"No sender profile with name '"+profileID+"' defined."
            );
        }
		return profileID;
	}
	/**
	 * Returns "" for a null document; the key ID is returned without validation.
	 */
	public static String getSignatureProfileId(Document in) {
		if (in==null)
			return "";
		return MoaXPath.getFirstString(in.getDocumentElement(),"mzs:Sender/mzs:SignatureKeyID/text()");
	}
	
	/**
	 * Returns "" for a null document; the application delivery ID is returned without validation.
	 */
	public static String getAppDeliveryId(Document in) {
		if (in==null)
			return "";
		return MoaXPath.getFirstString(in.getDocumentElement(),"mzs:MetaData/mzs:AppDeliveryID/text()");
	}	
	/**
	 * Returns "" for a null document; a missing DeliveryQuality element raises MoaException.
	 */
	public static String getDeliveryQuality(Document in) throws MoaException {
		if (in==null)
			return "";
		String quality = MoaXPath.getFirstString(in.getDocumentElement(),"mzs:MetaData/mzs:DeliveryQuality/text()");  
		if (quality==null)
			throw new MoaException("DeliveryQuality missing");
		return quality;
	}

	/**
	 * Returns false for a null document. Only the exact lowercase strings are accepted, so "TRUE"
	 * or "1" is rejected, and a missing element also fails.
	 */
	public static boolean getRequiresEncryption(Document in) throws MoaException {
		if (in==null)
			return false;
		String value = MoaXPath.getFirstString(in.getDocumentElement(),"mzs:MetaData/mzs:RequiresEncryption/text()");  
		if (value==null)
			throw new MoaException("RequiresEncryption missing");
		if (!(value.equals("true") || value.equals("false")))
			throw new MoaException("RequiresEncryption must be 'true' or 'false'");		
		return value.equals("true");
	}

	/**
	 * True when the receiver has at least one Identification of any type.
	 */
	public static boolean hasBPK(Rcpt rcpt) {
		Set ids = rcpt.getIdentification();
		if (ids==null || ids.size()==0)
			return false;
		return true;
	}

	public static boolean hasPostAddress(Rcpt rcpt) {
		Set post = rcpt.getPostaladdress();
		if (post==null || post.size()==0)
			return false;
		return true;
	}

	public static boolean hasInternetAddress(Rcpt rcpt) {
		Set inet = rcpt.getInternetaddress();
		if (inet==null || inet.size()==0)
			return false;
		return true;
	}
	/**
	 * True when at least one payload has a non-empty URL. In this class only DocumentReference
	 * payloads get a URL, so the result shows that some content is delivered by reference.
	 */
	public static boolean isPartialSuccess(Set payload) {
		if (payload==null)
			return false;
		Iterator i = payload.iterator();
		while (i.hasNext()) {
            Payload p = (Payload)i.next();
			if (p.getUrl()!=null && !p.getUrl().equals(""))
				return true;
		}		
		return false;
	}
   
}
