/*
 * Stand-in for a delivery server, which can't be had here. It takes the SOAP DeliveryRequest with
 * its MIME attachment, checks that the ZbPK belongs to a recipient registered with it (one ZbPK a
 * line in its recipients file), that a Receiver and the attachment are there, keeps the message
 * in a folder named by the MZSDeliveryID and answers Success, or Error with Code and Text.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

public class DeliveryServer extends StandInServer {

	private final List recipients;
	private final File folder;

	public DeliveryServer(int port, SSLContext tls, File recipientsFile, File folder) throws IOException {
		super(port, "/delivery", tls);
		this.recipients = Files.readAllLines(recipientsFile.toPath());
		this.folder = folder;
	}

	protected byte[] handle(String contentType, byte[] body) throws Exception {
		if (contentType == null || !contentType.startsWith("multipart/")) {
			return answer(bodyElement(parse(body)), "Error", "Code", "400", "Text", "Attachment missing");
		}
		MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(body, contentType));
		byte[] soap = parts.getBodyPart(0).getInputStream().readAllBytes();
		Element request = bodyElement(parse(soap));
		String ns = request.getNamespaceURI();
		String zbpk = text(request, ns, "ZbPK");
		if (!recipients.contains(zbpk)) {
			return answer(request, "Error", "Code", "404", "Text", "Recipient " + zbpk + " not registered");
		}
		if (request.getElementsByTagNameNS(ns, "Receiver").getLength() == 0) {
			return answer(request, "Error", "Code", "400", "Text", "Receiver missing");
		}
		if (parts.getCount() < 2) {
			return answer(request, "Error", "Code", "400", "Text", "Attachment missing");
		}
		String id = text(request, ns, "MZSDeliveryID");
		File dir = new File(folder, id);
		dir.mkdirs();
		Files.write(new File(dir, "request.xml").toPath(), soap);
		Files.write(new File(dir, "message").toPath(), parts.getBodyPart(1).getInputStream().readAllBytes());
		return answer(request, "Success", "AppDeliveryID", text(request, ns, "AppDeliveryID"), "MZSDeliveryID", id);
	}

	private static byte[] answer(Element request, String kind, String... childNamesAndTexts) throws Exception {
		String ns = request.getNamespaceURI();
		Element response = element(ns, "DeliveryResponse");
		response.appendChild(response.getOwnerDocument().importNode(element(ns, kind, childNamesAndTexts), true));
		return envelope(response);
	}
}
