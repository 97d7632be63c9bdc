/*
 * Checks, through database rows, how the running node's Watchdog keeps QueueInfo heartbeat rows
 * and the queueId of each Request. It refreshes its own row and drops a node whose URL does not
 * answer, handing that node's requests back to queue -1. A new Watchdog takes back this node's
 * leftovers when it starts. Test requests are created already done, so a worker deletes each one
 * it takes, and queuing shows up as the row disappearing. The file also covers
 * MoaFactory.getMinload, a schema export followed by a reload, and the order of the preferred
 * servers.
 */
package valrito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valrito.TestEnv.*;

import java.util.Date;

import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import valrito.TestEnv;
import valrito.modell.DeliveryQuality;
import valrito.modell.QueueInfo;
import valrito.modell.Rcpt;
import valrito.modell.Request;
import valrito.modell.Status;
import valrito.watchdog.Watchdog;

/** The Watchdog of the running node (QueueID 1, rounds of 200 ms, limit 1 s) and the cluster calls. */
public class WatchdogTest {

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.start();
	}

	/** A done request (status 4): once queued, a worker deletes it. */
	private static long request(int queueId, long retryInMillis) {
		// Each helper commits its own transaction so the node's threads can see the new row.
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		Request r = new Request();
		r.setRcpt(new Rcpt());
		r.setStatus((Status) sess.load(Status.class, 4L));
		r.setDeliveryQuality((DeliveryQuality) sess.load(DeliveryQuality.class, 1L));
		r.setQueueId(queueId);
		r.setTs(new Date());
		// The retry time holds the request back. For example, `waiting` is still at -1 one second
		// in and is taken only after its 2 s have passed.
		r.setRetryTs(new Date(System.currentTimeMillis() + retryInMillis));
		sess.save(r);
		tx.commit();
		return r.getId();
	}

	private static void queue(long id, String url, long ageMillis) {
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		QueueInfo q = new QueueInfo();
		q.setId(id);
		q.setUrl(url);
		// Dated `ageMillis` in the past; a minute is far beyond the one-second limit, so the
		// Watchdog checks that node's URL.
		q.setTs(new Date(System.currentTimeMillis() - ageMillis));
		sess.save(q);
		tx.commit();
	}

	private static String queueOf(long request) {
		// The id is appended straight into the HQL. The result prints as a list, for example
		// "[8]", or "[]" once the request is deleted.
		return query("select r.queueId from r in class valrito.modell.Request where r.id = " + request).toString();
	}

	@Test
	public void roundsKeepTheNodesInStep() throws Exception {
		// First waits for the node's own row (id 1, its ping URL), then for its timestamp to
		// change, which proves a round has run.
		assertTrue(await(() -> query("select q.url from q in class valrito.modell.QueueInfo where q.id = 1")
				.toString().equals("[http://localhost:18080/ping]")));
		Object ts = query("select q.ts from q in class valrito.modell.QueueInfo where q.id = 1").get(0);
		assertTrue(await(() -> !query("select q.ts from q in class valrito.modell.QueueInfo where q.id = 1").get(0).equals(ts)));

		queue(7, "http://localhost:18099/ping", 60000);
		long dead = request(7, 3600000);
		queue(8, "http://localhost:18080/ping", 60000);
		long silent = request(8, 0);
		long waiting = request(-1, 2000);
		// Node 7's URL gets no answer, so its row is removed and `dead` moves to -1. Its retry
		// time an hour ahead keeps it there.
		assertTrue(await(() -> query("from q in class valrito.modell.QueueInfo where q.id = 7").isEmpty()));
		assertEquals("[-1]", queueOf(dead));
		// One second covers about five rounds. `silent` stays on queue 8 because node 8's URL
		// answers, and `waiting` is still held by its retry time.
		Thread.sleep(1000);
		assertEquals("[8]", queueOf(silent));
		assertEquals(1, query("from q in class valrito.modell.QueueInfo where q.id = 8").size());
		assertEquals("[-1]", queueOf(waiting));
		assertTrue(await(() -> queueOf(waiting).equals("[]")));
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		// These two rows are never taken by a worker, so they must be removed here.
		sess.delete("from r in class valrito.modell.Request where r.id in (" + dead + ", " + silent + ")");
		sess.delete("from q in class valrito.modell.QueueInfo where q.id = 8");
		tx.commit();
	}

	@Test
	public void leftoversOfThisNodeAreQueuedAgainAtStart() throws Exception {
		long leftover = request(1, 3600000);
		// After more than two rounds the leftover is still on queue 1, so the running rounds leave
		// it alone; only a newly started Watchdog takes it back.
		Thread.sleep(500);
		assertEquals("[1]", queueOf(leftover));
		Watchdog watchdog = new Watchdog();
		new Thread(watchdog).start();
		try {
			assertTrue(await(() -> queueOf(leftover).equals("[]")));
		} finally {
			// Stops the extra Watchdog so that only the node's own one keeps running.
			watchdog.end();
		}
	}

	@Test
	public void minloadPrefersAnIdleQueueThenTheLeastLoadedElseNone() throws Exception {
		// Waits for idle so that no worker commits while the uncommitted deletes are in place; the
		// rollback restores every row.
		awaitIdle();
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		try {
			sess.delete("from q in class valrito.modell.QueueInfo");
			sess.delete("from r in class valrito.modell.Request");
			// With no QueueInfo rows there is no queue to choose, so the answer is -1.
			assertEquals(-1, MoaFactory.getMinload());
			for (long id = 11; id <= 13; id++) {
				QueueInfo q = new QueueInfo();
				q.setId(id);
				q.setTs(new Date());
				sess.save(q);
			}
			// Requests per queue: 1 has 4, 11 has 2, 12 has 1, 13 has 3. Queue 1 has no QueueInfo
			// row here, so of 11, 12 and 13, queue 12 has the fewest.
			int[] queues = { 1, 1, 1, 1, 11, 11, 12, 13, 13, 13 };
			for (int i = 0; i < queues.length; i++) {
				Request r = new Request();
				r.setQueueId(queues[i]);
				sess.save(r);
			}
			assertEquals(12, MoaFactory.getMinload());
			// Queue 14 has no requests at all, so it is preferred over queue 12 with its one
			// request.
			QueueInfo idle = new QueueInfo();
			idle.setId(14);
			sess.save(idle);
			assertEquals(14, MoaFactory.getMinload());
		} finally {
			tx.rollback();
		}
	}

	@Test
	public void schemaExportEmptiesTheSchemaThatTheNextStartFills() throws Exception {
		awaitIdle();
		MoaConfig config = new MoaConfig();
		try {
			// After the export the Status table is empty. The reload in finally fills it again,
			// which the counts after the block check.
			HibernateUtil.schemaExport(config, false);
			assertEquals(0, count("Status"));
		} finally {
			config.reload();
		}
		assertEquals(5, count("Status"));
		assertEquals(2, count("DeliveryQuality"));
	}

	@Test
	public void preferredServersInNumericOrder() throws Exception {
		MoaConfig config = new MoaConfig();
		// Compares the whole printed list, so both the entries and their order must match.
		assertEquals("[http://localhost:18091/delivery, http://two, http://ten]", config.getPreferredServers().toString());
	}
}
