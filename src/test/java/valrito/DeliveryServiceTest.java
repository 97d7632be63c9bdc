package valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valrito.TestEnv.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class DeliveryServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.start();
	}

	@Test
	public void physicalPersonWithBinaryDocumentIsStoredAndDelivered() throws Exception {
		Element answer = post(request("APP-1", "APP-store"), null);
		String id = text(answer, "MZSDeliveryID");
		// The first child of DeliveryResponse names the outcome: Success, PartialSuccess or Error.
		assertEquals("Success", ((Element) answer.getFirstChild()).getLocalName());
		assertEquals("APP-store", text(answer, "AppDeliveryID"));
		assertTrue(id.matches("MZS\\d+"));
		File delivered = new File(DELIVERED, id.substring(3) + "/request.xml");
		assertTrue(await(delivered::exists));
		String sent = new String(Files.readAllBytes(delivered.toPath()), "UTF-8");
		assertTrue(sent.contains("Maria") && sent.contains("Muster") && sent.contains("Hauptstrasse"));
	}

	@Test
	public void documentReferenceAnswersPartialSuccessAndIsStored() throws Exception {
		awaitIdle();
		// A fresh latch of one stalls the document server on held-* names, so the request stays in
		// the database while it is queried. The countDown at the end releases it.
		TestEnv.hold = new CountDownLatch(1);
		TestEnv.DOCUMENTS.put("held-partial.txt", "referenced".getBytes());
		String ref = "<Payload><DocumentReference><URL>http://localhost:18093/doc/held-partial.txt</URL>"
				+ "<MIMEType>text/plain</MIMEType><FileName>partial.txt</FileName></DocumentReference></Payload>";
		// String.replace hits every closing tag, so the reference is added after each existing
		// payload.
		Element answer = post(request("APP-1", "APP-partial", "</Payload>", "</Payload>" + ref), null);
		assertEquals("PartialSuccess", ((Element) answer.getFirstChild()).getLocalName());
		long id = Long.parseLong(text(answer, "MZSDeliveryID").substring(3));
		assertEquals(1, query("from r in class valrito.modell.Request where r.id = " + id + " and r.rcpt.familyname = 'Muster'").size());
		assertTrue(query("select p.url from p in class valrito.modell.Payload where p.request.id = " + id)
				.contains("http://localhost:18093/doc/held-partial.txt"));
		TestEnv.hold.countDown();
	}

	@Test
	public void attachmentBecomesAPayloadAndIsDelivered() throws Exception {
		byte[] pdf = "%PDF-1.4 scanned letter".getBytes();
		Element answer = post(request("APP-1", "APP-attach"), pdf);
		String id = text(answer, "MZSDeliveryID").substring(3);
		File message = new File(DELIVERED, id + "/message");
		// ids start again after WatchdogTest's schema export, so an earlier message may stand there until this one
		assertTrue(await(() -> message.exists() && new String(Files.readAllBytes(message.toPath()), "ISO-8859-1").contains("%PDF-1.4 scanned letter")));
	}

	@Test
	public void refusedRequestsAnswerErrorAndLeaveNoRows() throws Exception {
		awaitIdle();
		String noBpk = "<p:Identification><p:Value>ZBPK-4711</p:Value><p:Type>urn:publicid:gv.at:cdid+ZU</p:Type></p:Identification>";
		String server = "<Server><ZUSEUrlID>http://localhost:18091/delivery</ZUSEUrlID></Server>";
		// Each row is the expected code followed by old and new text pairs. For example, swapping
		// RSa for Express as the delivery quality must answer 3002.
		String[][] cases = {
			{ "3000", noBpk, "", server, "", "<p:GivenName>Maria</p:GivenName>", "" },
			{ "3000", noBpk, "", server, "", "<p:FamilyName>Muster</p:FamilyName>", "" },
			{ "3002", "<DeliveryQuality>RSa", "<DeliveryQuality>Express" },
			{ "3003", "<ProfileID>mailapp", "<ProfileID>nobody" },
			{ "3001", noBpk, "" },
			{ "3005", "<RequiresEncryption>false", "<RequiresEncryption>true" },
			{ "3000", "<RequiresEncryption>false", "<RequiresEncryption>yes" },
			{ "3000", "</Payload>", "</Payload><Payload/>" },
			{ "3000", "<Payload>", "<!--", "</Payload>", "-->" },
		};
		for (String[] c : cases) {
			// Drops the code, so only the pairs reach request; the pairs also label any failed
			// assertion.
			String[] replacements = java.util.Arrays.copyOfRange(c, 1, c.length);
			Element answer = post(request(replacements), null);
			assertEquals(String.join(" ", replacements), "Error", ((Element) answer.getFirstChild()).getLocalName());
			assertEquals(String.join(" ", replacements), c[0], text(answer, "Code"));
		}
		// a corporate body needs no date of birth, whatever its identification: only the payload is missing
		Element corporate = post(request("PhysicalPerson>", "CorporateBody>",
				"<p:Name><p:GivenName>Maria</p:GivenName><p:FamilyName>Muster</p:FamilyName></p:Name>", "<p:FullName>Muster GmbH</p:FullName>",
				"<p:DateOfBirth>1970-01-01</p:DateOfBirth>", "", "cdid+ZU", "baseid+XFN", server, "", "<Payload>", "<!--", "</Payload>", "-->"), null);
		// Checking Text ties the refusal to the payload check rather than to any earlier check.
		assertEquals("No Payload found", text(corporate, "Text"));
		// Zero rows in every entity shows each refused request was rolled back rather than partly
		// stored.
		for (String entity : new String[] { "Request", "Rcpt", "Postaladdress", "Identification", "Payload", "Zuseserver" }) {
			assertEquals(entity, 0, count(entity));
		}
	}
}
