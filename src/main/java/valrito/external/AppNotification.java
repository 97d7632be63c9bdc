/*
 * Builds small XML delivery notifications (error, success or delivery statement) for one
 * application delivery and forwards them to the receiving side, either as an e-mail or as a SOAP
 * web-service call. The constructor reads the sender's configuration once and fixes the transport
 * method, endpoint, mail settings, optional stylesheet and namespace. Each public send method then
 * builds a DOM document under a DeliveryNotification root and hands it to send, which picks the
 * transport from the stored method. Build and transport failures are logged as warnings and never
 * thrown to the caller.
 */
package valrito.external;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import valrito.util.MoaConfig;
import valrito.util.MoaXMLUtils;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to send Notifications to the receiving application.
 * The Notification can be delivered either by e-mail or by 
 * web service. Additionally, a XSL stylesheet can be configured
 * to generate a message that is sent to the receiver 
 * instead of the original XML.
 */
public class AppNotification {
    /**
     * Namespace URI given to every createElementNS call, so all notification elements share one
     * namespace; filled in by the constructor from the configuration.
     */
    private String NS_MZS = null;

    private static Logger logger = Logger.getLogger(AppNotification.class);

    private String appid; // subject application

    /**
     * Recipient e-mail address when method is "email", or the service URL when method is
     * "webservice"; unset when method is "none".
     */
    private String endpoint;

    /**
     * One of "email", "webservice" or "none"; send branches on this value.
     */
    private String method;

    private String mailhost, sender, subject;

    /**
     * Path of a stylesheet file; when set, the e-mail body is the transformation result instead of
     * the serialized XML. The web-service branch ignores it.
     */
    private String xslt;

    /**
     * False when no transport was configured; every public send method checks it before building
     * any XML.
     */
    private boolean sendit;

    /**
     * The senderid is used only to look up that sender's properties and for logging; it does not
     * appear in the notifications.
     */
    public AppNotification(String senderid, String appid) {
        this.appid = appid;
        logger.debug("Sending notification for SenderId: " + senderid + " / AppId: " + appid);
        
        MoaConfig mcfg = new MoaConfig();
        Properties info = mcfg.getSenderInfo(senderid);

        // get generic infos
        mailhost = mcfg.getProperty("mailhost");
        sender = mcfg.getProperty("sender");
        subject = mcfg.getProperty("subject");

        // E-mail takes precedence: if a sender has both email and webserviceUrl set, method
        // becomes "email" and the URL is ignored.
        method = "none";
        if (info.getProperty("email") != null) {
            endpoint = info.getProperty("email");
            method = "email";
        } else if (info.getProperty("webserviceUrl") != null) {
            endpoint = info.getProperty("webserviceUrl");
            method = "webservice";
        }
        logger.debug("METHOD: " + method);

        // Method was set to "none" above, so it is never null here, and sendit is true exactly
        // when one of the two properties exists.
        sendit = !(method == null || "none".equals(method));
        // Read regardless of method, but only the e-mail branch of send applies it.
        xslt = info.getProperty("emailStylesheet");

        // Namespace
        NS_MZS = mcfg.getProperty("mzs", "Namespaces");
        
        logger.debug("METHOD: " + method);
    }



    /**
     * Builds DeliveryNotification/Error holding AppDeliveryID, MZSDeliveryID, Code, Text and an
     * optional DocumentReference, in that order, then sends it.
     */
    public void sendError(String mzsid, String errno, String message, String reference) {
        logger.debug("DeliveryNotification Error: " + "AppID = " + appid + " MoaZSID = " + mzsid + " CODE = " + errno
                + " msg = " + message);

        if (sendit) {
            Document result = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                result = db.newDocument();

                Element root = result.createElementNS(NS_MZS, "DeliveryNotification");
                Element error = result.createElementNS(NS_MZS, "Error");

                Element app_id = result.createElementNS(NS_MZS, "AppDeliveryID");
                app_id.appendChild(result.createTextNode(appid));

                Element mzs_id = result.createElementNS(NS_MZS, "MZSDeliveryID");
                mzs_id.appendChild(result.createTextNode(mzsid));

                Element ecode = result.createElementNS(NS_MZS, "Code");
                ecode.appendChild(result.createTextNode(errno));

                Element etext = result.createElementNS(NS_MZS, "Text");
                etext.appendChild(result.createTextNode(message));

                // The children of Error appear in the order they are appended below, so reordering
                // these calls changes the element order in the message.
                result.appendChild(root);
                root.appendChild(error);

                error.appendChild(app_id);
                error.appendChild(mzs_id);
                error.appendChild(ecode);
                error.appendChild(etext);

                // reference to the erroneous document
                if (reference != null) {
                    Element eurl = result.createElementNS(NS_MZS, "DocumentReference");
                    eurl.appendChild(result.createTextNode(reference));
                    error.appendChild(eurl);
                }
            } catch (ParserConfigurationException pce) {
                // The warning is logged, and result is still null when it reaches send.
                logger.warn("ParserConfigException", pce);
            }
            send(result);
        }
    }

    /**
     * Builds DeliveryNotification/Success with only AppDeliveryID and MZSDeliveryID, then sends
     * it.
     */
    public void sendSuccess(String mzsid) {
        logger.debug("DeliveryNotification Success: " + "AppID = " + appid + " MoaZSID = " + mzsid);

        if (sendit) {
            Document result = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                result = db.newDocument();

                Element root = result.createElementNS(NS_MZS, "DeliveryNotification");
                Element success = result.createElementNS(NS_MZS, "Success");

                Element app_id = result.createElementNS(NS_MZS, "AppDeliveryID");
                app_id.appendChild(result.createTextNode(appid));

                Element mzs_id = result.createElementNS(NS_MZS, "MZSDeliveryID");
                mzs_id.appendChild(result.createTextNode(mzsid));

                result.appendChild(root);
                root.appendChild(success);
                success.appendChild(app_id);
                success.appendChild(mzs_id);
            } catch (ParserConfigurationException pce) {
                logger.warn("ParserConfigException", pce);
            }
            send(result);
        }
    }

    /**
     * Builds DeliveryNotification/DeliveryStatement with the application id, the MZS id, the
     * delivery server, the ZS delivery id and the timestamp. The ts string is written as given,
     * without any parsing or formatting.
     */
    public void sendDeliveryStatement(String mzsid, String server, String zuseid, String ts) {
        logger.debug("DeliveryNotification DeliveryStatement: " + "AppID = " + appid + " MoaZSID = " + mzsid
                + " ZSDeliveryID = " + zuseid);

        if (sendit) {
            Document result = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                result = db.newDocument();

                Element root = result.createElementNS(NS_MZS, "DeliveryNotification");
                Element deliveryStatement = result.createElementNS(NS_MZS, "DeliveryStatement");

                Element app_id = result.createElementNS(NS_MZS, "AppDeliveryID");
                app_id.appendChild(result.createTextNode(appid));

                Element mzs_id = result.createElementNS(NS_MZS, "MZSDeliveryID");
                mzs_id.appendChild(result.createTextNode(mzsid));

                Element del_server = result.createElementNS(NS_MZS, "DeliveryServer");
                del_server.appendChild(result.createTextNode(server));

                Element zs_id = result.createElementNS(NS_MZS, "ZSDeliveryID");
                zs_id.appendChild(result.createTextNode(zuseid));

                Element timest = result.createElementNS(NS_MZS, "Timestamp");
                timest.appendChild(result.createTextNode(ts));

                result.appendChild(root);
                root.appendChild(deliveryStatement);
                deliveryStatement.appendChild(app_id);
                deliveryStatement.appendChild(mzs_id);
                deliveryStatement.appendChild(del_server);
                deliveryStatement.appendChild(zs_id);
                deliveryStatement.appendChild(timest);

            } catch (ParserConfigurationException pce) {
                logger.warn("ParserConfigException", pce);
            }
            send(result);
        }
    }

    /**
     * Delivers the document by the transport chosen in the constructor; for any other method value
     * it does nothing.
     */
    protected void send(Document msg) {
        logger.debug("METHOD: " + method);
        // send message by E-Mail
        if (method.equals("email")) {
            try {
                String emailContent = "";
                // A relative stylesheet path is resolved against the process working directory, as
                // java.io.File does.
                if (xslt != null) {

                    TransformerFactory tf = TransformerFactory.newInstance();

                    Source xsltSource = new StreamSource(new File(xslt));
                    Transformer trans = tf.newTransformer(xsltSource);

                    StringWriter sw = new StringWriter();
                    // The transformation output is collected in memory and becomes the whole mail
                    // body.
                    trans.transform(new DOMSource(msg), new StreamResult(sw));
                    logger.debug(sw.toString());
                    emailContent = sw.toString();
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    MoaXMLUtils.serialize(msg, bos, true, true);
                    // The byte-to-string conversion here uses the platform default charset.
                    emailContent = bos.toString();
                }
                // This sets a JVM-wide system property, so it also affects any other mail session
                // in the same process that reads system properties.
                System.setProperty("mail.smtp.host", mailhost);

                // The session is built from all system properties with no authenticator, so no
                // SMTP login is performed.
                Session mailSession = Session.getInstance(System.getProperties(), null);
                Message message = new MimeMessage(mailSession);

                message.setFrom(new InternetAddress(sender));
                message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress(endpoint) });
                message.setSubject(subject);
                // The body is always sent as text/plain, whether it came from the stylesheet or
                // from serialization.
                message.setContent(emailContent, "text/plain");

                // Transport.send connects to the configured mail host and delivers the message;
                // failures land in the MessagingException handler below.
                Transport.send(message);

            } catch (AddressException ae) {
                logger.warn("AddressException", ae);
            } catch (MessagingException me) {
                logger.warn("MessagingException", me);
            } catch (FileNotFoundException fnf) {
                logger.warn("FileNotFoundException", fnf);
            } catch (TransformerConfigurationException tce) {
                logger.warn("TransformerConfigurationException", tce);
            } catch (TransformerException te) {
                logger.warn("TransformerException", te);
            } catch (IOException te) {
                logger.warn("IOException", te);
            }
        }
        // Send message by WebService
        else if (method.equals("webservice")) {
            try {
                logger.debug("Sending notification to address " + endpoint);
                Service service = new Service();

                Call call = (Call) service.createCall();

                // Only the root element is wrapped, as a single SOAP body element. Invoking with
                // an array of body elements sends the XML as the body itself rather than as RPC
                // parameters.
                SOAPBodyElement body = new SOAPBodyElement(msg.getDocumentElement());
                SOAPBodyElement[] params = new SOAPBodyElement[] { body };

                call.setTargetEndpointAddress(endpoint);
                // Any response returned by the service is discarded.
                call.invoke(params);
            } catch (ServiceException se) {
                logger.warn("ServiceException", se);
            } catch (RemoteException re) {
                logger.warn("RemoteException", re);
            } catch(Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

}
