/*
 * Builds a mail message from an XML document plus a set of payload attachments, can encrypt it for
 * one recipient certificate, and serializes it to bytes. The constructor reads a config flag that
 * picks one of two layouts: a multipart with each document as its own attachment, or a multipart
 * whose single attachment is a zip of all documents. Both layouts start with an inline text part
 * taken from getMailBody, which lazily loads the text from a URL given earlier or from a
 * configured file. makeMessage must run before encrypt or getResult, because both work on the
 * message it stores in result, and encrypt replaces that message with the enveloped one.
 */
package valrito.external;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import valrito.api.MoaException;
import valrito.modell.Payload;
import valrito.modell.XmlDocument;
import valrito.util.Base64;
import valrito.util.ByteArrayDataSource;
import valrito.util.MiscUtil;
import valrito.util.MoaConfig;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

public class MoaSMIME {

	// Vars
	private static Logger logger = Logger.getLogger(MoaSMIME.class);
	/**
	 * Cached body text, where null means nothing has been loaded yet; getMailBody fills it on
	 * first use and never leaves it null afterwards.
	 */
	private String mailbody = null;
	/**
	 * Message produced by makeMessage and possibly replaced by encrypt; while it is null,
	 * getResult returns null.
	 */
	private MimeMessage result = null;
	
	// this indicates which message type is created
	// true: ZuseMail
	// false: SMIME Mail
	private boolean zusecontainer = false;

	/**
	 * the constructor loads the config ...
	 */
	public MoaSMIME() {
		MoaConfig mcfg = new MoaConfig();
		// The flag is read once per instance, so a config change only affects instances created
		// afterwards.
		this.zusecontainer = mcfg.getZuseContainer();
	}
	
	/**
	 * loads the mailbody as a string from the given url
	 * @param url
	 */
	public void setMailBody(String url) {
		// Fetches the URL with an HTTP GET and decodes the response bytes with the platform
		// default charset. On IOException the field keeps its previous value, so if nothing was
		// set before, getMailBody later falls back to the configured file.
		try {
			HttpClient  client = new HttpClient ();
			GetMethod gm   = new GetMethod(url);
			client.executeMethod(gm);
			mailbody = new String(gm.getResponseBody());
		} catch (IOException ioe) {
			logger.warn("IOException", ioe);
		}

	}
	
	/**
	 * get the mailbody as string; if none was set, it is read from the file
	 * named by the config property "defaultMailBody"
	 * @return
	 */
	public String getMailBody() {
		// Only the first call does any loading; later calls return the cached string, including an
		// empty one left behind by a failure.
		if (mailbody == null) {
			try {
				MoaConfig mcfg = new MoaConfig();
				String bodyname = mcfg.getProperty("defaultMailBody");
				// Without the property the body becomes an empty string and is cached, so the file
				// is never looked up again on this instance.
				if (bodyname == null) {
					mailbody = "";
					return mailbody;
				}
				FileInputStream fis = new FileInputStream(bodyname);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					MiscUtil.dumpInputOutputStream(fis, bos);
				} finally {
					// Closing in finally releases the file handle even when the copy throws; that
					// IOException then reaches the outer catch.
					fis.close();
				}
				// Bytes are decoded with the platform default charset.
				mailbody = bos.toString();
			} catch (FileNotFoundException fnf) {
				logger.warn("FileNotFoundException", fnf);
				// A missing file is only logged and yields an empty body, so messages are still
				// built, just with an empty text part.
				mailbody = "";
			} catch (IOException ioe) {
				logger.warn("IOException", ioe);
				mailbody = "";
			}
		}
		
		return this.mailbody;
	}
	
	
	/**
	 * this makes the email body
	 *
	 */
	public void makeMessage(XmlDocument xml, Set payload) throws MoaException {
		// If the chosen builder throws, result keeps whatever message it held before.
		if (this.zusecontainer)
			result = makeZuse(xml, payload);
		else
			result = makeMime(xml, payload);
	}	
	
	/**
	 * this encrypts the message with the certificate given as argument
	 * @param cert
	 */
	public void encrypt(byte[] cert) throws MoaException {
		// The certificate bytes are expected as Base64 text: they become a String, are decoded,
		// and are then parsed as an X.509 certificate. Any parse failure becomes a MoaException
		// before encryption is attempted, and result stays untouched.
		X509Certificate cert509 = null;
		boolean error = false;
		
		try {
			CertificateFactory factory     = CertificateFactory.getInstance("X509");
			cert509 = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(Base64.decode(new String(cert))));
		} catch (CertificateException ce) {
			logger.warn("CertificateException ...", ce);
			throw new MoaException("Zertifikat nicht lesbar");
		} catch (Exception e) {
			logger.warn("Generali Exception ...", e);
			throw new MoaException("Zertifikat nicht lesbar ...");
		}
		
		try {
			// make enveloped mimebody
			SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
			gen.addKeyTransRecipient(cert509);
			
			// Encrypts the whole current message with triple DES in CBC mode through the provider
			// registered as "BC"; if that provider is not installed, NoSuchProviderException is
			// raised and reported as the generic encryption MoaException.
			MimeBodyPart   mp  = gen.generate(this.result, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");
			
			Properties props   = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
			MimeMessage body = new MimeMessage(session);
			// The enveloped content is moved into a fresh message typed as PKCS#7 MIME, so
			// getResult writes only the encrypted envelope plus the headers of this new message.
			body.setContent(mp.getContent(), "application/pkcs7-mime");
			body.saveChanges();
			this.result = body;
		} catch (MessagingException me) {
			logger.warn("MessagingException ...", me);
			error = true;
		} catch (NoSuchAlgorithmException nsae) {
			logger.warn("NoSuchAlgorithmException ...", nsae);
			error = true;
		}  catch (NoSuchProviderException nsp) {
			logger.warn("NoSuchProviderException ...", nsp);
			error = true;
		} catch (SMIMEException sme) {
			logger.warn("SMIMEException ...", sme);
			error = true;
		} catch (IOException ioe) {
			logger.warn("IOException ...", ioe);
			error = true;
		}
		
		// Every failure of the encryption step is logged and collapsed into one MoaException;
		// result then still holds the unencrypted message.
		if (error) {
			throw new MoaException("Fehler beim Verschlüsseln");
		}

	}
	
	
	/**
	 * returns the result, ready for the database
	 * @return
	 */
	public byte[] getResult() {
		// Serializes the current message as MIME text; returns null both when no message was built
		// and when writing fails, so callers must check for null.
		byte[] ret = null;
		
		if (this.result == null)
			return ret;
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Message-ID weg-sperren ...
			this.result.removeHeader("Message-ID");
			this.result.writeTo(bos);
			ret = bos.toByteArray();
		} catch (MessagingException me) {
			logger.warn("MessagingException ...", me);
		} catch (IOException ioe) {
			logger.warn("IOException ...", ioe);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Builds the multipart in this order: inline text, the XML document, its presentation
	 * stylesheet if any, then each payload in the set's iteration order.
	 */
	private MimeMessage makeMime(XmlDocument xml, Set payload) throws MoaException {
		logger.debug("MoaSMIME: MakeMime");
		MimeMessage   ret    = null;
		try {
			Properties props   = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
	
			Multipart mup = new MimeMultipart();
			
			MimeBodyPart standardtext = new MimeBodyPart();
			// May read the configured file on first use; see getMailBody.
			standardtext.setText(this.getMailBody());
			standardtext.setDisposition(Part.INLINE);
			mup.addBodyPart(standardtext);
	
			logger.debug("MoaSMIME: (MakeMime) add Payload");
			if (xml != null) {
				MimeBodyPart msg = new MimeBodyPart();
				String name = xml.getFilename();
				String mime = xml.getMimetype();
				// An XML document without data aborts the whole build; no message is stored.
				if (xml.getData() == null) { 	throw new MoaException("NO PAYLOAD!!!!"); }
				// Logs the entire document content at debug level.
				logger.debug("XMLCONTENT:" + new String(xml.getData()));
				// A missing filename defaults to zustellung.xml and a missing MIME type to
				// text/xml; the name is inserted into the quoted disposition value as is.
				msg.setDisposition("attachment; filename=\"" + (name == null ? "zustellung.xml" : name) + "\"");
				msg.setDataHandler(new DataHandler(new ByteArrayDataSource(xml.getData(), (mime == null ? "text/xml" : mime), (name == null ? "zustellung.xml" : name))));
	
				mup.addBodyPart(msg);
	
				// add pstylesheet here
				if (xml.getPstylesheet() != null) {
					MimeBodyPart msgps = new MimeBodyPart();
					String nameps = xml.getPstylesheetName();
					msgps.setDisposition("attachment; filename=\"" + (nameps == null ? "zustellung.xsl" : nameps) + "\"");
					String mimeps = "text/xml";
					if (xml.getPstylesheet() == null) { 	throw new MoaException("NO PAYLOAD!!!!"); }
					msgps.setDataHandler(new DataHandler(
							new ByteArrayDataSource(xml.getPstylesheet(), mimeps, (nameps == null ? "zustellung.xsl" : nameps))));
	
					mup.addBodyPart(msgps);
				}
			}
	
			// A null or empty payload set adds no parts.
			if (payload != null) {
				if (payload.size() != 0) {
					Iterator i = payload.iterator();
					while (i.hasNext()) {
						Payload p = (Payload) i.next();
						MimeBodyPart msg = new MimeBodyPart();
						String name = p.getFilename();
						String mime = p.getMimetype();
						// Any payload without data aborts the build with MoaException; the parts
						// already added are discarded because no message is created.
						if (p.getData() == null) { 	throw new MoaException("NO PAYLOAD!!!!"); }
						
						// TODO: richtig dekodieren
						byte[] data = null;
						// Payloads flagged as Base64 are decoded first, so the attachment carries
						// the raw bytes; other payloads are attached as given.
						if (p.getBase64() == true)
							data = Base64.decode(new String(p.getDataAsByteArray()));
						else
							data = p.getDataAsByteArray();
						// An unnamed payload gets zustellung.xml as its disposition filename,
						// while its data source is named unnamed and defaults to text/plain.
						msg.setDisposition("attachment; filename=\"" + (name == null ? "zustellung.xml" : name) + "\"");
						msg.setDataHandler(new DataHandler(
								new ByteArrayDataSource(data, (mime == null ? "text/plain" : mime),(name == null ? "unnamed" : name))));
	
						mup.addBodyPart(msg);
					}
				}
			}
	
			logger.debug("MoaSMIME: (MakeMime) make MimeBody");
			MimeMessage plainbody = new MimeMessage(session);
			// The message uses the default session built from the system properties.
			plainbody.setContent(mup);
			plainbody.saveChanges();
			
			ret = plainbody;
		} catch (MessagingException me) {
			logger.warn("MessagingException ...", me);
			// Mail and I/O failures are both reported with code 5000 and a generic text; only the
			// log holds the cause.
			throw new MoaException(5000,"Unclassified error while handling request.");
		} catch (IOException e) {
			logger.warn("IOException", e);
			throw new MoaException(5000, "Unclassified error while handling request.");
		}
		
		return ret;
	}
	
	/**
	 * Builds the same inline text part, followed by one zip attachment that holds the XML
	 * document, its stylesheet and every payload as entries, compressed in memory.
	 */
	private MimeMessage makeZuse(XmlDocument xml, Set payload) throws MoaException {
		logger.debug("MoaSMIME: MakeZuse");
		MimeMessage   ret    = null;
		
		try {
			Properties props   = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
			MimeBodyPart standardtext = new MimeBodyPart();
			standardtext.setText(this.getMailBody());
			standardtext.setDisposition(Part.INLINE);

			Multipart mup = new MimeMultipart();
			mup.addBodyPart(standardtext);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The zip goes to an in-memory buffer and is only complete after zout.close writes the
			// central directory, which is why close precedes bos.toByteArray.
			ZipOutputStream zout = new ZipOutputStream(bos);
			// now zip on the fly
			if (xml != null) {
				String name = xml.getFilename();
				// ZipOutputStream rejects duplicate entry names with a ZipException; because that
				// is an IOException, a payload named like the document ends as MoaException 5000.
				ZipEntry ze = new ZipEntry(name == null ? "zustellung.xml" : name);
				zout.putNextEntry(ze);
				zout.write(xml.getData());
				zout.closeEntry();
				
				if (xml.getPstylesheet() != null) {
					String nameps = xml.getPstylesheetName();
					ZipEntry zeps = new ZipEntry(nameps == null ? "zustellung.xsl" : nameps);
					zout.putNextEntry(zeps);
					zout.write(xml.getPstylesheet());
					zout.closeEntry();
				}
			}
			
			// A null payload set is treated as empty.
			Iterator i = (payload == null ? Collections.EMPTY_SET : payload).iterator();
			while (i.hasNext()) {
				Payload p = (Payload) i.next();
				String name = p.getFilename();
				if (p.getData() == null) { 	throw new MoaException("NO PAYLOAD!!!!"); }
				
				// Unnamed payload entries are called zustellung.bla.
				ZipEntry ze = new ZipEntry(name == null ? "zustellung.bla" : name);
				zout.putNextEntry(ze);
				// As in makeMime, Base64-flagged payloads are stored decoded.
				if (p.getBase64() == true)
					zout.write(Base64.decode(new String(p.getDataAsByteArray()))); 	
				else 
					zout.write(p.getDataAsByteArray());
				zout.closeEntry();
			}
			zout.close();

			MimeBodyPart zuse = new MimeBodyPart();
			// The zip part is typed application/x-zip, its data source is named foobar, and it
			// gets no explicit disposition, unlike the attachments in makeMime.
			zuse.setDataHandler(new DataHandler(new ByteArrayDataSource(bos.toByteArray(), "application/x-zip", "foobar")));
			mup.addBodyPart(zuse);
			
			MimeMessage plainbody = new MimeMessage(session);
			plainbody.setContent(mup);
			plainbody.saveChanges();
			
			ret = plainbody;
		} catch (IOException ioe) {
			logger.warn("IOException", ioe);
			throw new MoaException(5000, "Unclassified error while handling request.");
		} catch (MessagingException me) {
			logger.warn("MessagingException ...", me);
			throw new MoaException(5000, "Unclassified error while handling request.");
		}

		return ret;
	}
}
