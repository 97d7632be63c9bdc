package valrito;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.junit.Test;

import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;

public class ConfigTest {

	@Test
	public void startFillsStandardTablesOnceEvenAfterReload() throws Exception {
		MoaConfig config = new MoaConfig();
		config.reload();
		Session sess = HibernateUtil.getCurrentSession();
		Transaction tx = sess.beginTransaction();
		List status = sess.find("select s.name from s in class valrito.modell.Status order by s.id");
		List quality = sess.find("select d.name from d in class valrito.modell.DeliveryQuality order by d.id");
		tx.commit();
		assertEquals("[Incoming, Signed, Encrypted, Sent, Done]", status.toString());
		assertEquals("[RSa, nonRSa]", quality.toString());
	}
}
