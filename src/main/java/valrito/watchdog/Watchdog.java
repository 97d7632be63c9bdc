/*
 * Runs as a background thread that keeps this node's queue registered in the database and moves
 * requests between queues. At start it re-adds to the in-memory queue each stored request still
 * assigned to this queue id. It then loops: sleep, refresh this queue's timestamp, release the
 * requests of silent queues whose ping fails, and claim unassigned requests while
 * MoaSync.getCount() is below 5. Each round runs in one Hibernate transaction that is rolled back
 * on a HibernateException, and a queue id of -1 marks a request as unassigned.
 */
package valrito.watchdog;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import valrito.api.MoaSync;
import valrito.modell.QueueInfo;
import valrito.modell.Request;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;
import valrito.util.MoaFactory;

import net.sf.sellavel.QueueException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;

public class Watchdog implements Runnable {
	/**
	 * Volatile so that end() called from another thread is seen by the loop in run(); the flag is
	 * only checked before each round, so stopping can take up to one watchdogSleep plus a round.
	 */
	private volatile boolean stop = false;
	private static Logger logger = Logger.getLogger(Watchdog.class);
	/**
	 * Zeit zwischen zwei Dog-Runden
	 */
	private int watchdogSleep;
	/**
	 * Zeit in ms ohne Ping nachdem die Queue als nicht mehr existent gilt
	 */
	private int watchdogLimit;

	public Watchdog() {
	}

	/**
	 * Only sets the flag; run() finishes its current round before it exits.
	 */
	public void end() {
		stop = true;
	}

	public void run() {
		Session session = HibernateUtil.getCurrentSession();
		Transaction tx = session.beginTransaction();
		
		try {			
			MoaConfig mcfg = new MoaConfig();
			logger.info("Configuring watchdog...");
			watchdogSleep = mcfg.getWatchdogSleep();
			watchdogLimit = mcfg.getWatchdogLimit();
		
			logger.info("Watchdog: start ...");
			Session sess = MoaFactory.getSession();
		
			List alone = sess.find("from request in class valrito.modell.Request where request.queueId = "
			 + MoaFactory.getQueueId());
			
			if (alone.size()>0) logger.debug("Watchdog: collecting Requests from breakdown ..."); //nur wenn es etwas zu tun gibt
			
			Iterator iterator = alone.iterator();
			while (iterator.hasNext()) {
				Request r = (Request) iterator.next();
				try {
					// If the queue refuses the id, the request is marked unassigned so that a
					// later enqueueWaiting round or another node can claim it; the change is
					// stored by the commit below.
					MoaFactory.getQueue().add(new Long(r.getId()));
				} catch (QueueException qe) {
					r.setQueueId(-1);
				}
			}
			tx.commit();
			
		} catch (HibernateException e) {
			logger.warn("Schwerer Fehler: " + e.getMessage());
			try {
				if ( HibernateUtil.getCurrentSession().getTransaction().isActive() )
					HibernateUtil.getCurrentSession().getTransaction().rollback();
			} catch (HibernateException e2) {
				logger.warn("Could not rollback transaction.");
			}					
		}
		while (stop == false) {
			try {
				Thread.sleep(watchdogSleep);
			} catch (Exception e) {
				logger.warn("Schwerer Fehler: " + e.getMessage());
			}
			try {
				tx = HibernateUtil.getCurrentSession().beginTransaction();
				renewTimestamp();
				checkDeadQueue();
				// When the count is 5 or more, only new claims are skipped; the timestamp and
				// dead-queue checks still run every round.
				if (MoaSync.getCount() < 5)
					enqueueWaiting();
				tx.commit();
			} catch (HibernateException e) {
				logger.warn("Schwerer Fehler: " + e.getMessage());
				try {
					if ( HibernateUtil.getCurrentSession().getTransaction().isActive() )
						HibernateUtil.getCurrentSession().getTransaction().rollback();
				} catch (HibernateException e2) {
					logger.warn("Could not rollback transaction.");
				}	
			}
		}
		logger.info("Watchdog: stop ...");
	}

	/**
	 * <p>
	 * Aktualisiert oder legt einen Timestamp für die Queue in der DB an
	 * </p>
	 */
	private void renewTimestamp() {
		// Called inside the round's transaction, so the new or updated timestamp is only written
		// when run() commits.
		Session sess = HibernateUtil.getCurrentSession();
		QueueInfo info = (QueueInfo) sess.get(QueueInfo.class, new Long(
				MoaFactory.getQueueId()));
		if (info == null) {
			logger.debug("Watchdog: creating Timestamp ...");
			info = new QueueInfo();
			info.setId(MoaFactory.getQueueId());
			info.setTs(new Date());
			info.setUrl(MoaFactory.getPingUrl());
			sess.save(info);
		} else {
			info.setTs(new Date());
		}
	}

	/**
	 * <p>
	 * Prüft ob Requests in toten Queues hängen <br/>
	 * und gibt diese Requests ohne Queue Zuordnung wieder frei
	 * </p>
	 */
	private void checkDeadQueue() {
		Session sess = HibernateUtil.getCurrentSession();
		// Example: with watchdogLimit 60000, any queue whose ts is more than one minute old is a
		// candidate.
		Date limit = new Date(new Date().getTime() - watchdogLimit);
		List dead = sess
				.find(
						"from queue in class valrito.modell.QueueInfo where queue.ts < ?",
						limit, Hibernate.TIMESTAMP);
		Iterator iterator = dead.iterator();
		while (iterator.hasNext()) {
			logger.info("Watchdog: found silent Queue ...");
			QueueInfo deadQueue = (QueueInfo) iterator.next();
			// A silent queue is released only if its ping fails; one that answers keeps its row
			// and is checked again next round.
			if (!testAlive(deadQueue.getUrl())) {
				logger.info("Watchdog: Queue is dead ...");
				List items = sess
						.find("from request in class valrito.modell.Request where queue_id = "
								+ deadQueue.getId());
				Iterator itemIterator = items.iterator();
				while (itemIterator.hasNext()) {
					Request r = (Request) itemIterator.next();
					r.setQueueId(-1);
				}
				// Its requests were already set to -1 above, so they can be claimed by
				// enqueueWaiting in this or a later round.
				sess.delete(deadQueue);
			}
		}
	}

	/**
	 * <p>
	 * Requests ohne Queue Zuordnung der eigenen Queue hinzufügen
	 */
	private void enqueueWaiting() {
		Session sess = HibernateUtil.getCurrentSession();
		// Requests whose retryTs is still in the future are left for a later round.
		Date limit = new Date();
		List alone = sess
				.find(
						"from request in class valrito.modell.Request where request.queueId = -1 and request.retryTs < ?",
						limit, Hibernate.TIMESTAMP);
		Iterator iterator = alone.iterator();
		while (iterator.hasNext()) {
			logger.info("Watchdog: lonly request ...");
			Request r = (Request) iterator.next();
			// The id is set before the add so that the committed row points to this queue; a
			// refused add resets it to -1.
			r.setQueueId(MoaFactory.getQueueId());
			try {
				MoaFactory.getQueue().add(new Long(r.getId()));
			} catch (QueueException qe) {
				r.setQueueId(-1);
			}
		}
	}

	private boolean testAlive(String url) {
		try {
			HttpClient client = new HttpClient();
			GetMethod getMethod = new GetMethod(url);
			client.executeMethod(getMethod);
			// The body is decoded with the platform default charset; any body other than exactly
			// "pong", or any exception, counts as dead.
			String body = new String(getMethod.getResponseBody());
			if (!body.equals("pong"))
				return false;
			return true;
		} catch (Exception e) {
			logger.warn("Exception", e);
			return false;
		}
	}

	/**
	 * Only logs the queue size and the count reported by the queue.
	 */
	private void checkState() {
		logger.debug("Queue : " + MoaFactory.getQueue().size());
		logger.debug("Worker : " + MoaFactory.getQueue().getCount());
	}
}
