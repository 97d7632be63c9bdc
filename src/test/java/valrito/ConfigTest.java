/*
 * Checks the configuration against the live database and log file. It tests that the standard
 * status and quality rows exist after a reload, that a search outside a transaction throws, and
 * that setLogging sends java.util.logging records to a file.
 */
package valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.junit.Test;

import valrito.util.HibernateSearch;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;

public class ConfigTest {

	@Test
	public void startFillsStandardTablesOnceEvenAfterReload() throws Exception {
		MoaConfig config = new MoaConfig();
		// Reloads before querying, so rows filled twice would show up as duplicates in the lists.
		config.reload();
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		List status = sess.find("select s.name from s in class valrito.modell.Status order by s.id");
		List quality = sess.find("select d.name from d in class valrito.modell.DeliveryQuality order by d.id");
		tx.commit();
		// Lists print as [a, b], and ordering by id ties each name to its position.
		assertEquals("[Incoming, Signed, Encrypted, Sent, Done]", status.toString());
		assertEquals("[RSa, nonRSa]", quality.toString());
	}

	@Test
	public void aFailedSearchThrowsInsteadOfAnsweringNothing() {
		try {
			// outside a transaction the session refuses the query
			HibernateSearch.getStatus("Done");
			// Reached only when no exception was thrown, so an empty result fails too.
			fail();
		} catch (HibernateException e) {
		}
	}

	@Test
	public void setLoggingWritesTheRecordsToTheConfiguredFile() throws Exception {
		new MoaConfig().setLogging();
		java.util.logging.Logger.getLogger("valrito.test").info("record for the log file");
		// two files configured: the first is the pattern with generation 0
		assertTrue(new String(Files.readAllBytes(Paths.get("target/valrito.log.0"))).contains("record for the log file"));
	}
}
