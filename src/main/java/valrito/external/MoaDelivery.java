/*
 * Builds a DeliveryRequest XML document for a configured delivery server, wraps it in a SOAP
 * envelope with the first payload as a MIME attachment, sends it through Axis and reports the
 * outcome through AppNotification. createDeliveryRequest first stores the request and the server's
 * bPK in instance fields, because createDoc and its helpers addSender, addReceiver and addMetaData
 * read them while appending ZbPK, NotificationAddress, Sender, Receiver and MetaData to the root
 * in that order. The namespace URIs are static fields filled by the constructor from MoaConfig, so
 * an instance must be constructed before any document is built. The reply is searched for a
 * Success element to choose between a success and an error notification.
 */
package valrito.external;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.Request;
import valrito.modell.Zuseserver;
import valrito.util.ByteArrayDataSource;
import valrito.util.MoaConfig;

import org.apache.axis.SOAPPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.MessageFactoryImpl;
import org.apache.log4j.Logger;
import org.hibernate.classic.Session;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoaDelivery {
	
	private static Logger logger=Logger.getLogger(MoaDelivery.class);
	/**
	 * Shared by all instances; every constructor call reloads them from the Namespaces section, so
	 * all instances use the most recently loaded values.
	 */
	private static String NS_P;
	private static String NS_ZUS;
	private static String NS_XSI;
							
	/**
	 * Assigned by createDeliveryRequest before createDoc runs; becomes the text of the ZbPK
	 * element.
	 */
	private String zbPK=null;
	/**
	 * Read by addReceiver and addMetaData instead of being passed in, so those helpers only work
	 * after createDeliveryRequest has assigned it.
	 */
	private Request req=null;
	
	/**
	 * Reads the keys zus, p1 and xsi of the Namespaces section into the static namespace fields.
	 */
	public MoaDelivery(){

		MoaConfig mcfg = new MoaConfig();
		NS_ZUS = mcfg.getProperty("zus", "Namespaces");
		NS_P = mcfg.getProperty("p1", "Namespaces");
		NS_XSI = mcfg.getProperty("xsi", "Namespaces");

	}
	
	/*Hier wird ein Request and den konfigurierten ZustellServer geschickt
	 ---------------------------------------------------------------------
	 1 -> request quased erfolgreich gesendet
	 0 -> bei der Bearbeitung durch Zustelldienst trat ein Fehler auf
	 -1 -> es konnte keine Verbindung zum Server hergestellt werden
	 */
	public int createDeliveryRequest(Session sess, Request r){
		logger.debug("Zustellung: create Delivery Request");
		

		
		// Both fields must be set before createDoc, whose helpers take the recipient, IDs and bPK
		// from them.
		req = r;
		Zuseserver zs=req.getZuseserver();
		zbPK=zs.getBpk();
		
		
		String  profileId = req.getSenderProfileId();
		
		//So wird der SOAP Envelope erstellt, wobei zuerst ein DOM Dokument erstellt wird
		Document doc = createDoc(profileId);
		// The whole DOM document becomes the single body element of the envelope.
		SOAPBodyElement soapBE = new SOAPBodyElement(doc.getDocumentElement());
		
		MessageFactory mf=null;
		SOAPMessage sm=null;
		SOAPPart sp=null;
		SOAPEnvelope env=null;		
		
		try{
			mf=new MessageFactoryImpl();
			sm=mf.createMessage();
			sp=(SOAPPart)sm.getSOAPPart();
			env=(SOAPEnvelope)sp.getEnvelope();
			// Declares the p and zs prefixes on the envelope itself; the document root also
			// declares its own namespaces.
			env.addNamespaceDeclaration("p", NS_P);
			env.addNamespaceDeclaration("zs",NS_ZUS);
	       
			env.addBodyElement(soapBE);
			
		}catch(Exception e){
			// A failure while building the envelope is reported as -1, the same code as a failed
			// connection, and no notification is sent.
			logger.warn("Fehler beim erstellen des SOAPEnvelope",e);
			return -1;
		}
		Service service=new Service();
		try{
			Call scall=(Call)service.createCall();
			logger.debug("URL delivery service: "+req.getZuseserver().getUrl());
			scall.setTargetEndpointAddress(req.getZuseserver().getUrl());			

			// Sends the attachment as a MIME multipart part of the SOAP message.
			scall.setProperty(Call.ATTACHMENT_ENCAPSULATION_FORMAT,
			  Call.ATTACHMENT_ENCAPSULATION_FORMAT_MIME);

			// Only the first element of the payload set is attached. An empty set throws
			// NoSuchElementException, which the final generic catch turns into a return of 0.
			Payload pl=(Payload)req.getPayload().iterator().next();
			
			DataHandler dh = new DataHandler(new ByteArrayDataSource(pl.getDataAsByteArray(),pl.getMimetype(),pl.getFilename()));
			scall.addAttachmentPart(dh);
			
			SOAPEnvelope rEnv = null;
			try{			
				// Every exception from invoke, including RemoteException, is caught here and
				// returns -1, so the outer RemoteException handler only sees exceptions raised
				// elsewhere in the block.
				rEnv = scall.invoke(env);
			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}
          
			// Only the first body element of the reply is turned into a document and inspected.
			SOAPBodyElement sbe = rEnv.getFirstBody();
			Document response_doc = sbe.getAsDocument();
  
			AppNotification appn= new AppNotification(
					req.getSenderProfileId(), req.getAppDeliveryId());
			
			// Success means at least one Success element in the zs namespace anywhere in the
			// reply; the null check itself is always true.
			if(response_doc.getElementsByTagNameNS(NS_ZUS, "Success") != null 
					&& response_doc.getElementsByTagNameNS(NS_ZUS, "Success").getLength() != 0){
				
				// The success notification identifies the request by its numeric id as a string.
				logger.debug("Uebergabe an Zustelldienst erfolgreich");
		
				//Erfolgreich -> er soll erfolgreich Mail bekommen
				
				appn.sendSuccess(String.valueOf(req.getId()));

				return 1;

			}else{
				//Fehler -> er soll in jedem Fall eine Benachrichtigung bekommen
				logger.debug("Fehlermeldung vom Zustelldienst");
				// getElementsByTagNameNS returns a NodeList, not null, so this branch runs on
				// every error reply; a missing Code or Text is sent as empty text.
				if(response_doc.getElementsByTagNameNS(NS_ZUS, "Code") != null ){
					NodeList code = response_doc.getElementsByTagNameNS(NS_ZUS, "Code");
					NodeList text = response_doc.getElementsByTagNameNS(NS_ZUS, "Text");
					String errcode=code.getLength() == 0 ? "" : code.item(0).getTextContent();
					String errmsg =text.getLength() == 0 ? "" : text.item(0).getTextContent();
				
					appn.sendError(String.valueOf(req.getId()),errcode,
							"Error vom Zustelldienst ("+errmsg+")",
							"referenz");			
				}
				// 0 here means the service answered but did not report success; the sender has
				// already been notified.
				return 0;
			}		
						
		}catch(ServiceException se){
			// A ServiceException or any other exception is only logged and falls through to return
			// 0, while RemoteException returns -1 so the caller can retry later.
			logger.warn("Fehler, kann Service Call nicht erzeugen",se);
		}catch(RemoteException re){
			logger.warn("Fehler, keine Verbindung zum Zuseserver, spaeter nochmal versuchen",re);
			return -1;
		}catch(Exception e){
			logger.warn("exception",e);
		}
		return 0;
	}
	
	
	//-------- hier wird das DOM Dokument erzeugt
	private Document createDoc(String profileId){
		
		// Stays null if the factory or builder cannot be created; if a later step throws, the
		// partly built document is returned.
		Document doc  = null;

		try { 
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);		
			DocumentBuilder builder;
			
			builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			// The root element DeliveryRequest gets no prefix; the xmlns attributes below declare
			// the default, p and xsi namespaces explicitly so they appear on the serialised root.
			doc = impl.createDocument(NS_ZUS,"DeliveryRequest", null);
		
			Element root = doc.getDocumentElement();
			root.setAttribute("version", "1.3.0");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS_ZUS);
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:p", NS_P);
			root.setAttributeNS(
					"http://www.w3.org/2000/xmlns/", "xmlns:xsi", NS_XSI);
		
			Element zbpk = doc.createElementNS(NS_ZUS, "ZbPK");
			zbpk.appendChild(doc.createTextNode(zbPK));		
			root.appendChild(zbpk);
		
			// The order of these calls fixes the order of the root's children; each helper appends
			// to and returns the same document.
			doc = addSender(doc, profileId);
			doc = addReceiver(doc);	  
			doc = addMetaData(doc);		
			
		} catch (FactoryConfigurationError fe) {
			logger.warn("FactoryConfigurationError beim erstellen des DOM Objekts",fe);
		} catch (ParserConfigurationException pe) {
			logger.warn("ParserConfigurationError beim erstellen des DOM Documents",pe);
		} catch (DOMException de) {
			logger.warn("DOMException beim erstellen des DOM Documents",de);
		} catch (Exception e) {
			logger.warn("Exeption beim erstellen des DOM Documents",e);
		}
		return doc;
	}	

	/**
	 * Appends a Receiver holding either a PhysicalPerson or a CorporateBody, chosen by the
	 * recipient's physical-person flag, followed by one PostalAddress per stored address.
	 */
	private Document addReceiver(Document doc) {

		Element root =doc.getDocumentElement();
		Element receiver = doc.createElementNS(NS_ZUS,"Receiver");
	
		// For a person the name and an optional birth date are written; for a corporate body only
		// its full name.
		if(req.getRcpt().getPhysicalPerson()){
			//--------- Attribute des Empfaengers
			Element person = doc.createElementNS(NS_P,"p:PhysicalPerson");
			Element name = doc.createElementNS(NS_P, "p:Name");
			Element vname =doc.createElementNS(NS_P, "p:GivenName");
			vname.appendChild(doc.createTextNode(req.getRcpt().getGivenname()));
			Element nname=doc.createElementNS(NS_P, "p:FamilyName");
			nname.appendChild(doc.createTextNode(req.getRcpt().getFamilyname()));
		
			name.appendChild(vname);
			name.appendChild(nname);
			person.appendChild(name);
		
			Date bd = req.getRcpt().getDateofbirth();
			if(bd!=null){
				Element birthday = doc.createElementNS(NS_P, "p:DateOfBirth");
				// The quoted part is appended literally, so a birth date of 17 May 1980 is written
				// as 1980-05-17-02:00 whatever the local time zone is.
				SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd'-02:00'");
				birthday.appendChild(doc.createTextNode(fmt.format(req.getRcpt().getDateofbirth())));
				person.appendChild(birthday);
			}
			receiver.appendChild(person);
		}else{
			//--------- Attribute des Empfaengers
			Element company = doc.createElementNS(NS_P, "p:CorporateBody");
			Element fname = doc.createElementNS(NS_P, "p:FullName");
			fname.appendChild(doc.createTextNode(req.getRcpt().getFullname()));		
			company.appendChild(fname);
			receiver.appendChild(company);
		}
		
		//---------- Postaladdress
		Set pA=req.getRcpt().getPostaladdress();
		// An empty address set produces a Receiver without PostalAddress; several addresses appear
		// in the set's iteration order.
		for(Iterator i=pA.iterator();i.hasNext();){
			Postaladdress postal=(Postaladdress)i.next();
			Element postalAddress = doc.createElementNS(NS_P, "p:PostalAddress");
			Element postalCode = doc.createElementNS(NS_P, "p:PostalCode");
			postalCode.appendChild(doc.createTextNode(postal.getPostalcode()));
			Element municipality = doc.createElementNS(NS_P, "p:Municipality");
			municipality.appendChild(doc.createTextNode(postal.getMunicipality()));
			Element deliveryAddress = doc.createElementNS(NS_P, "p:DeliveryAddress");
			Element streetName = doc.createElementNS(NS_P, "p:StreetName");
			streetName.appendChild(doc.createTextNode(postal.getStreetname()));
			Element buildingNr = doc.createElementNS(NS_P, "p:BuildingNumber");
			buildingNr.appendChild(doc.createTextNode(postal.getBuilding()));		
			deliveryAddress.appendChild(streetName);
			deliveryAddress.appendChild(buildingNr);
			postalAddress.appendChild(postalCode);
			postalAddress.appendChild(municipality);
			postalAddress.appendChild(deliveryAddress);
			receiver.appendChild(postalAddress);
		}
		root.appendChild(receiver);
	
	return doc;
	}



	/**
	 * Appends MetaData whose two deadlines are the current local time plus hour offsets taken from
	 * the MoaDelivery configuration section.
	 */
	private Document addMetaData(Document doc){
		
		MoaConfig mcfg = new MoaConfig();
		String deliverB = mcfg.getProperty("deliverBefore", "MoaDelivery");
		String notificationB = mcfg.getProperty("notificationBefore", "MoaDelivery");
		
		int deliverOffset = 0;
		int notificationOffset = 0;
		
		try{
			// The notification offset is parsed first, so an invalid deliverBefore keeps the
			// parsed notification offset, while an invalid notificationBefore leaves both at 0,
			// meaning the current time.
			notificationOffset = new Integer(notificationB).intValue();
			deliverOffset = new Integer(deliverB).intValue();
			
		} catch(NumberFormatException e){
			logger.warn("Fehler beim Lesen der Offsetwerte fuer DeliverBefore "+
					"und StartNotificationBefore");
		}
		
		
		
		Element root = doc.getDocumentElement();
		
		try{
			SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");
			Calendar deliverDate = Calendar.getInstance();
			// Adding to HOUR_OF_DAY rolls over days, so at 10:00 an offset of 30 gives 16:00 on
			// the following day; the formatted value carries no time zone.
			deliverDate.add(Calendar.HOUR_OF_DAY, deliverOffset);
			String delDate = fmt.format(deliverDate.getTime());
			Calendar notificationDate = Calendar.getInstance();
			notificationDate.add(Calendar.HOUR_OF_DAY, notificationOffset);
			String notDate = fmt.format(notificationDate.getTime());
			
			Element metaData = doc.createElementNS(NS_ZUS, "MetaData");
			Element appDeliveryID = doc.createElementNS(NS_ZUS,"AppDeliveryID");
			appDeliveryID.appendChild(doc.createTextNode(req.getAppDeliveryId()));
			Element mzsDeliveryID = doc.createElementNS(NS_ZUS,"MZSDeliveryID");
			// MZSDeliveryID carries the internal request id, AppDeliveryID the id supplied with
			// the request.
			mzsDeliveryID.appendChild(doc.createTextNode(new Long(req.getId()).toString()));
			Element deliveryQuality = doc.createElementNS(NS_ZUS,"DeliveryQuality");
			deliveryQuality.appendChild(doc.createTextNode(req.getDeliveryQuality().getName()));
			Element startNotification =doc.createElementNS(NS_ZUS,"StartNotificationBefore");
			startNotification.appendChild(doc.createTextNode(notDate));
			Element deliverBefore = doc.createElementNS(NS_ZUS,"DeliverBefore");
			deliverBefore.appendChild(doc.createTextNode(delDate));

			// Children are appended in the order AppDeliveryID, MZSDeliveryID, DeliveryQuality,
			// StartNotificationBefore, DeliverBefore.
			metaData.appendChild(appDeliveryID);
			metaData.appendChild(mzsDeliveryID);
			metaData.appendChild(deliveryQuality);
			metaData.appendChild(startNotification);
			metaData.appendChild(deliverBefore);
			root.appendChild(metaData);
		} catch(DOMException e){
			logger.warn("DOMException beim erstellen der MetaDaten");
		}

		return doc;	
	}
	
	
	/**
	 * Fills NotificationAddress and Sender from the sender properties MoaConfig returns for the
	 * given profile id.
	 */
	public Document addSender(Document doc , String profileId){
		
		//Koennen die Werte, welche durch einen Senderprofileiter reingekommen sind, ueberrschrieben werden?
		MoaConfig mcfg = new MoaConfig();
		Properties senderProb = mcfg.getSenderInfo(profileId);
		 
		try{
			Element root= doc.getDocumentElement();

			Element notificationAddress = doc.createElementNS(NS_ZUS, "NotificationAddress");
			// A webservice URL takes precedence over an email address; if neither property is set,
			// an empty NotificationAddress is still appended.
			if(senderProb.getProperty("webserviceUrl")!=null){
				Element webserviceUrl = doc.createElementNS(NS_ZUS, "WebserviceURL");
				webserviceUrl.appendChild(doc.createTextNode(senderProb.getProperty("webserviceUrl")));
				notificationAddress.appendChild(webserviceUrl);			
			}else if(senderProb.getProperty("email")!=null){
				Element email = doc.createElementNS(NS_ZUS,"Email");					
				Element eaddress = doc.createElementNS(NS_P,"p:Address");
				eaddress.appendChild(doc.createTextNode(senderProb.getProperty("email")));
				email.appendChild(eaddress);
				notificationAddress.appendChild(email);
			}
			root.appendChild(notificationAddress);
			
			Element sender = doc.createElementNS(NS_ZUS,"Sender");
			Element organisation =doc.createElementNS(NS_ZUS,"Organisation");
			Element fullName=doc.createElementNS(NS_P,"p:FullName");
			fullName.appendChild(doc.createTextNode(senderProb.getProperty("fullName")));
			organisation.appendChild(fullName);

			// Both sender addresses are p:Address elements told apart only by their xsi:type
			// attribute, which relies on the xsi namespace declared on the root.
			Element postalAddress = doc.createElementNS(NS_P,"p:Address");
			postalAddress.setAttributeNS(NS_XSI, "xsi:type", "p:PostalAddressType");
			Element countryCode = doc.createElementNS(NS_P, "p:CountryCode");
			countryCode.appendChild(doc.createTextNode(senderProb.getProperty("countryCode")));
			Element postalCode = doc.createElementNS(NS_P, "p:PostalCode");
			postalCode.appendChild(doc.createTextNode(senderProb.getProperty("postalCode")));
			Element municipality =doc.createElementNS(NS_P, "p:Municipality");
			municipality.appendChild(doc.createTextNode(senderProb.getProperty("municipality")));
			Element deliveryAddress = doc.createElementNS(NS_P, "p:DeliveryAddress");
			Element streetName =doc.createElementNS(NS_P, "p:StreetName");
			streetName.appendChild(doc.createTextNode(senderProb.getProperty("streetName")));
			Element buildingNumber = doc.createElementNS(NS_P, "p:BuildingNumber");
			buildingNumber.appendChild(doc.createTextNode(senderProb.getProperty("buildingNumber")));
			Element unit = doc.createElementNS(NS_P, "p:Unit");
			unit.appendChild(doc.createTextNode(senderProb.getProperty("unit")));
			
			deliveryAddress.appendChild(streetName);
			deliveryAddress.appendChild(buildingNumber);
			deliveryAddress.appendChild(unit);
			postalAddress.appendChild(countryCode);
			postalAddress.appendChild(postalCode);
			postalAddress.appendChild(municipality);			
			postalAddress.appendChild(deliveryAddress);

			// The internet address nests a second p:Address element that holds the senderEmail
			// value.
			Element internetAddress=doc.createElementNS(NS_P,"p:Address");
			internetAddress.setAttributeNS(NS_XSI,"xsi:type", "p:InternetAddressType");
			Element addr = doc.createElementNS(NS_P,"p:Address");
			internetAddress.appendChild(addr);
			addr.appendChild(doc.createTextNode(senderProb.getProperty("senderEmail")));
			
			sender.appendChild(organisation);
			sender.appendChild(postalAddress);
			sender.appendChild(internetAddress);
			
			root.appendChild(sender);
			
		}catch(DOMException de){
			logger.warn("DOMExeption beim erstellen der Senderinformationen",de);
		}catch(Exception e){
			logger.warn("Exception beim erstellen der Senderinformationen",e);
		}
	
		return doc;
	}
}
