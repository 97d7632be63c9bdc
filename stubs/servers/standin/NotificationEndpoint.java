/*
 * Stand-in for an application's notification web service (a sender profile's webserviceUrl),
 * which can't be had here: it records every DeliveryNotification that it receives.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

public class NotificationEndpoint extends StandInServer {

	private final List received = new ArrayList();

	public NotificationEndpoint(int port, SSLContext tls) throws IOException {
		super(port, "/notification", tls);
	}

	protected byte[] handle(String contentType, byte[] body) throws Exception {
		Element notification = bodyElement(parse(body));
		synchronized (received) {
			received.add(notification);
		}
		System.out.println("Notification received: " + notification.getTextContent());
		return envelope(element(notification.getNamespaceURI(), "DeliveryNotificationResponse"));
	}

	/** The notifications received so far. */
	public List getReceived() {
		synchronized (received) {
			return new ArrayList(received);
		}
	}
}
