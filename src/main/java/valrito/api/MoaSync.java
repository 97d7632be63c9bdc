/*
 * Takes a delivery request document, stores it in one Hibernate transaction, queues its id and
 * answers with a DeliveryResponse built here. A static counter tracks calls in progress. A failure
 * while storing rolls back and answers Error with the exception's code, or 5000 for anything that
 * is not a MoaException. A failed enqueue sets the stored row's queue id to -1 and still answers
 * Success or PartialSuccess.
 */
package valrito.api;

import valrito.modell.Request;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;
import valrito.util.MoaFactory;

import net.sf.sellavel.QueueException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The delivery service: a message-style Axis service that stores a DeliveryRequest, queues it
 * and answers a DeliveryResponse.
 */
public class MoaSync {

	private static Logger logger = Logger.getLogger(MoaSync.class);

	/** Calls of the service in progress. */
	private static int count = 0;

	/**
	 * Synchronized like changeCount, so a reader sees updates made by other request threads.
	 */
	public static synchronized int getCount() {
		return count;
	}

	private static synchronized void changeCount(int delta) {
		count += delta;
	}

	public Document deliver(Document in) throws Exception {
		// The decrement sits in finally, so the count drops even when handle throws.
		changeCount(1);
		try {
			return handle(in);
		} finally {
			changeCount(-1);
		}
	}

	private Document handle(Document in) throws Exception {
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		Request r;
		try {
			r = MoaMapper.saveRequest(sess, in);
			r.setQueueId(MoaFactory.getQueueId());
			// The queue id is set before commit, so it is stored with the request.
			tx.commit();
		} catch (Exception e) {
			logger.warn("Request refused.", e);
			try {
				// Only an active transaction is rolled back; a rollback error is just logged, and
				// the Error answer still goes out.
				if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {
					HibernateUtil.getCurrentSession().getTransaction().rollback();
				}
			} catch (HibernateException he) {
				logger.warn("Could not rollback transaction.");
			}
			if (e instanceof MoaException) {
				// For example, MoaException(3002, text) answers Error with Code 3002 and that
				// text.
				return response("Error", "Code", Integer.toString(((MoaException) e).getCode()), "Text", e.getMessage());
			}
			return response("Error", "Code", "5000", "Text", "Unclassified error while handling request.");
		}
		try {
			// Runs only after commit, so the id handed to the queue belongs to a stored row.
			MoaFactory.getQueue().add(new Long(r.getId()));
		} catch (QueueException qe) {
			// left to the Watchdog
			sess = HibernateUtil.getCurrentSession();
			tx = sess.beginTransaction();
			((Request) sess.get(Request.class, new Long(r.getId()))).setQueueId(-1);
			tx.commit();
		}
		return response(MoaMapper.isPartialSuccess(r.getPayload()) ? "PartialSuccess" : "Success",
				"AppDeliveryID", r.getAppDeliveryId(), "MZSDeliveryID", "MZS" + r.getId());
	}

	/** DeliveryResponse with one child holding two named texts. */
	private Document response(String kind, String name1, String text1, String name2, String text2) throws Exception {
		String ns = new MoaConfig().getProperty("mzs", "Namespaces");
		Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(ns, "DeliveryResponse");
		Element child = doc.createElementNS(ns, kind);
		Element e1 = doc.createElementNS(ns, name1);
		// A null value, such as an exception without a message, becomes empty text.
		e1.appendChild(doc.createTextNode(text1 == null ? "" : text1));
		Element e2 = doc.createElementNS(ns, name2);
		e2.appendChild(doc.createTextNode(text2 == null ? "" : text2));
		child.appendChild(e1);
		child.appendChild(e2);
		root.appendChild(child);
		doc.appendChild(root);
		return doc;
	}
}
