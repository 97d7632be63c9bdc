/*
 * Posts delivery requests, built from a template with text replacements, to the running back end
 * and follows each one through the queue. The steps checked are the message the delivery server
 * writes to DELIVERED/<id>/message, the notice by mail or web service, the retry count and the
 * deletion of the request's rows. Each test uses its own application ID so that its notice can be
 * found among all received mail. Settings changed through MoaConfig are reset in finally blocks,
 * because the back end is shared by every test.
 */
package valrito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valrito.TestEnv.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Certs;
import valrito.TestEnv;
import valrito.external.MoaSMIME;
import valrito.modell.XmlDocument;

/** The queue's work on requests posted to the running back end, against the stand-ins. */
public class WorkerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.start();
	}

	private static String deliver(String... replacements) throws Exception {
		// Drops the first three characters of MZSDeliveryID. The rest serves both as the request
		// id in queries and as the delivery folder name.
		return text(post(request(replacements), null), "MZSDeliveryID").substring(3);
	}

	private static MimeMessage delivered(String id) throws Exception {
		File message = new File(DELIVERED, id + "/message");
		// Fails if the message file has not appeared when `await` gives up.
		assertTrue("delivered " + id, await(message::exists));
		return new MimeMessage(Session.getDefaultInstance(System.getProperties()), new ByteArrayInputStream(Files.readAllBytes(message.toPath())));
	}

	/**
	 * Waits until some mail contains `text`, then returns the text of all mail received so far,
	 * not only the matching message.
	 */
	private static String mailTo(String text) throws Exception {
		assertTrue(await(() -> mailText().contains(text)));
		return mailText();
	}

	private static String mailText() throws Exception {
		StringBuilder all = new StringBuilder();
		for (MimeMessage m : mail.getReceivedMessages()) {
			all.append(m.getContent()).append('\n');
		}
		return all.toString();
	}

	private static Callable<Boolean> retried(String id) {
		// A request counts as retried once its retryCount is exactly 1.
		return () -> !query("select r.id from r in class valrito.modell.Request where r.retryCount = 1 and r.id = " + id).isEmpty();
	}

	private static void awaitGone(String id) throws Exception {
		assertTrue(await(() -> query("select r.id from r in class valrito.modell.Request where r.id = " + id).isEmpty()));
	}

	@Test
	public void coverSheetSignedPackedDeliveredNotifiedByMailAndDeleted() throws Exception {
		String id = deliver("APP-1", "APP-signed");
		MimeMultipart parts = (MimeMultipart) delivered(id).getContent();
		// Four parts: the cover sheet at index 1, its stylesheet at 2 and the payload at 3; index
		// 0 is not checked.
		assertEquals(4, parts.getCount());
		BodyPart cover = parts.getBodyPart(1);
		assertEquals("deckblatt.xml", cover.getFileName());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(cover.getInputStream());
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, signatures.getLength());
		// The key comes from the certificate inside the signature, so this checks that the
		// signature matches that certificate, not that the certificate is trusted.
		Element certificate = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
		X509Certificate signer = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(certificate.getTextContent())));
		DOMValidateContext ctx = new DOMValidateContext(signer.getPublicKey(), signatures.item(0));
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
		assertEquals("deckblatt.xsl", parts.getBodyPart(2).getFileName());
		assertEquals("Hello, world!", new String(parts.getBodyPart(3).getInputStream().readAllBytes()));
		assertTrue(mailTo("APP-signed").contains("Success"));
		awaitGone(id);
		// Summed over whole tables, so this holds only while no other request is still pending.
		assertEquals(0, count("Rcpt") + count("Payload") + count("XmlDocument") + count("Zuseserver"));
	}

	@Test
	public void encryptedToTheServersCertificateAndNotifiedByWebService() throws Exception {
		KeyPair keys = Certs.keyPair();
		X509Certificate cert = Certs.selfSigned("CN=Delivery server", keys, false);
		// Besides the application ID, switches the profile from mailapp to wsapp so the notice
		// goes by web service. It requires encryption and inserts the server's certificate, in
		// Base64, after the ZUSEUrlID.
		String id = deliver("APP-1", "APP-encrypted", "<ProfileID>mailapp", "<ProfileID>wsapp",
				"<RequiresEncryption>false", "<RequiresEncryption>true",
				"</ZUSEUrlID>", "</ZUSEUrlID><X509>" + Base64.encodeBytes(cert.getEncoded()) + "</X509>");
		MimeMessage message = delivered(id);
		assertTrue(message.getContentType().startsWith("application/pkcs7-mime"));
		SMIMEEnveloped enveloped = new SMIMEEnveloped(message);
		byte[] plain = ((org.bouncycastle.cms.RecipientInformation) enveloped.getRecipientInfos().getRecipients().iterator().next())
				.getContent(keys.getPrivate(), "BC");
		MimeBodyPart inner = SMIMEUtil.toMimeBodyPart(plain);
		// The cover sheet's file name in the decrypted bytes shows that the whole multipart
		// message was encrypted.
		assertTrue(new String(plain).contains("deckblatt.xml"));
		assertTrue(inner.getContentType().startsWith("multipart/mixed"));
		// Only a notice that mentions this application ID and carries a Success element counts.
		assertTrue(await(() -> notifications.getReceived().stream().anyMatch(
				n -> ((Element) n).getTextContent().contains("APP-encrypted") && text((Element) n, "Success") != null)));
	}

	@Test
	public void failuresEndInErrorNotices() throws Exception {
		byte[] doc = "the letter".getBytes();
		// Served by TestEnv under /doc/letter.txt on port 18093.
		TestEnv.DOCUMENTS.put("letter.txt", doc);
		String ref = "<DocumentReference><URL>http://localhost:18093/doc/letter.txt</URL><MIMEType>text/plain</MIMEType>"
				+ "<FileName>ref.txt</FileName><MD5Checksum>%s</MD5Checksum></DocumentReference></Payload>";
		// Hex MD5 of "the letter", so only `good` carries the right checksum.
		String md5 = new String(org.bouncycastle.util.encoders.Hex.encode(MessageDigest.getInstance("MD5").digest(doc)));
		// The replacement puts the reference in front of the closing Payload tag, because `ref`
		// itself ends with that tag.
		String good = deliver("APP-1", "APP-md5ok", "</Payload>", String.format(ref, md5));
		String wrong = deliver("APP-1", "APP-md5wrong", "</Payload>", String.format(ref, "00112233445566778899aabbccddeeff"));
		// Port 18099 has no document server, so fetching fails.
		String unreachable = deliver("APP-1", "APP-fetch", "</Payload>", String.format(ref, md5).replace("18093", "18099"));
		String unknownKey = deliver("APP-1", "APP-key", "KG_allgemein", "KG_unknown");
		String refused = deliver("APP-1", "APP-refused", "ZBPK-4711", "ZBPK-9999");
		assertTrue(mailTo("APP-md5wrong").contains("MD5"));
		assertTrue(mailTo("APP-fetch").contains("Kann Attachments nicht laden"));
		assertTrue(mailTo("APP-key").contains("Signiert"));
		assertTrue(mailTo("APP-refused").contains("not registered"));
		for (String id : new String[] { good, wrong, unreachable, unknownKey, refused }) {
			awaitGone(id);
		}
		// Every request's rows are deleted whatever the outcome, but only `good` reaches the
		// delivery server.
		assertTrue(new File(DELIVERED, good).exists());
		for (String id : new String[] { wrong, unreachable, unknownKey, refused }) {
			assertFalse(new File(DELIVERED, id).exists());
		}
	}

	@Test
	public void stylesheetFilesAreReadWithTheirLineBreaksAndClosed() throws Exception {
		File sheet = new File("target/signature.xsl");
		// tags that go on at the start of the next line
		Files.write(sheet.toPath(), ("<xsl:stylesheet\nversion='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
				+ "<xsl:template\nmatch='/'><xsl:copy-of\nselect='.'/></xsl:template></xsl:stylesheet>\n").getBytes());
		MoaConfig config = new MoaConfig();
		// The stylesheet is set on the deckblatt profile only for this one delivery; an empty path
		// restores the setting afterwards.
		config.setProperty("SignatureStylesheet", sheet.getPath(), "XmlProfile/deckblatt");
		try {
			delivered(deliver("APP-1", "APP-stylesheet"));
		} finally {
			config.setProperty("SignatureStylesheet", "", "XmlProfile/deckblatt");
		}
		// /proc/self/fd lists this process's open descriptors (Linux only). Any that still
		// resolves to a .xsl file fails the test, whichever stylesheet it is.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith(".xsl"));
		}
	}

	@Test
	public void unreachableServersAreRetriedThenReported() throws Exception {
		MoaConfig config = new MoaConfig();
		// Saved so the finally block can restore the signature endpoint.
		String signatureServer = config.getProperty("endpoint", "moass");
		config.setProperty("endpoint", "http://localhost:18096/signature", "moass");
		String unsigned;
		try {
			unsigned = deliver("APP-1", "APP-unsigned");
			// Signing fails at 18096 and the request is retried once. Once the endpoint is
			// restored, a later attempt delivers it.
			assertTrue(await(retried(unsigned)));
		} finally {
			config.setProperty("endpoint", signatureServer, "moass");
		}
		delivered(unsigned);
		// At 18095 the delivery fails, and the mail reports it as not delivered.
		deliver("APP-1", "APP-undeliverable", "localhost:18091", "localhost:18095");
		assertTrue(mailTo("APP-undeliverable").contains("nicht zugestellt"));
		String id = deliver("APP-1", "APP-retry", "localhost:18091", "localhost:18094");
		assertTrue(await(retried(id)));
		// Nothing serves 18094 until after the first retry; this late server lets a later attempt
		// deliver.
		standin.DeliveryServer late = new standin.DeliveryServer(18094, null, new File("stubs/delivery-recipients.txt"), DELIVERED);
		try {
			delivered(id);
		} finally {
			late.stop();
		}
	}

	@Test
	public void unsignedZipContainerAndDemoMode() throws Exception {
		MoaConfig config = new MoaConfig();
		config.setProperty("ZuseContainer", "true", "general");
		String zip;
		try {
			// With ZuseContainer on, the cover sheet travels as a zip; removing the SignatureKeyID
			// element leaves it unsigned.
			zip = deliver("APP-1", "APP-zip", "<SignatureKeyID>KG_allgemein</SignatureKeyID>", "");
			MimeMultipart parts = (MimeMultipart) delivered(zip).getContent();
			assertEquals("application/x-zip", parts.getBodyPart(1).getContentType());
			ZipInputStream entries = new ZipInputStream(parts.getBodyPart(1).getInputStream());
			assertEquals("deckblatt.xml", entries.getNextEntry().getName());
			assertFalse(new String(entries.readAllBytes()).contains("Signature"));
			// A document with no file name, passed with null, must still produce a message.
			XmlDocument unnamed = new XmlDocument();
			unnamed.setData("<letter/>".getBytes());
			unnamed.setPstylesheet("<xsl:stylesheet/>".getBytes());
			MoaSMIME container = new MoaSMIME();
			container.makeMessage(unnamed, null);
			assertNotNull(container.getResult());
		} finally {
			config.setProperty("ZuseContainer", "false", "general");
		}
		config.setProperty("demo.mode", "true", "general");
		try {
			String demo = deliver("APP-1", "APP-demo");
			// In demo mode the request is deleted, yet nothing reaches the delivery folder.
			awaitGone(demo);
			assertFalse(new File(DELIVERED, demo).exists());
		} finally {
			config.setProperty("demo.mode", "false", "general");
		}
	}
}
