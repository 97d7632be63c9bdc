/*
 * Starts the stand-ins for the servers that can't be had here, on this machine, at the ports that
 * the shipped configuration names: signature server 8090, delivery server 8091, the notification
 * web service 8092 and an SMTP server (GreenMail) at 3025.
 */
package standin;

import java.io.File;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class StandIns {

	public static void main(String[] args) throws Exception {
		new SignatureServer(8090, null, "KG_allgemein");
		new DeliveryServer(8091, null, new File("stubs/delivery-recipients.txt"), new File("target/delivered"));
		new NotificationEndpoint(8092, null);
		GreenMail mail = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		System.out.println("Stand-ins running: signature 8090, delivery 8091, notification 8092, SMTP 3025");
		while (true) {
			Thread.sleep(10000);
			for (javax.mail.internet.MimeMessage m : mail.getReceivedMessages()) {
				System.out.println("Mail to " + m.getAllRecipients()[0] + ": " + m.getSubject());
			}
			mail.purgeEmailFromAllMailboxes();
		}
	}
}
