/*
 * Static access point for the worker queue, the Hibernate session, values from MoaConfig, and the
 * choice of the least loaded queue. The work queue is created lazily on the first getQueue call,
 * and the same instance is returned afterwards. getMinload reads QueueInfo and Request rows
 * through the current session.
 */
package valrito.util;

import java.util.List;

import valrito.async.MoaWorker;
import valrito.modell.QueueInfo;

import net.sf.sellavel.WorkQueue;
import net.sf.sellavel.WorkerFactory;
import net.sf.sellavel.WorkerThread;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;

public class MoaFactory
{

	private static Logger logger = Logger.getLogger(MoaFactory.class);
	private static WorkQueue queue = null;
	private static SessionFactory sf = null;
	private static boolean canOrderSort = false;
	
	public static WorkQueue getQueue()
	{
		// The first call builds the queue, installs a MoaWorker as the factory's worker with limit
		// 32 and a WorkerThread minimum of 5, and starts the workers. Later calls reuse the stored
		// queue.
		if (queue == null)
		{
			queue = new WorkQueue();
			MoaWorker goldmaster = new MoaWorker();
			WorkerThread.setMinLimit(5);
			WorkerFactory factory = WorkerFactory.getInstance();
			factory.setWorker(goldmaster);
			factory.setLimit(32);
			queue.setWorkerFactory(factory);
			factory.startWorker(queue);
			
		}
		return queue;
	}
	
	public static Session getSession()
	{
		return HibernateUtil.getCurrentSession();
	}
	public static int getQueueId()
	{
		MoaConfig mcfg = new MoaConfig();
		return mcfg.getQueueId();
	}
	public static String getPingUrl()
	{
		MoaConfig mcfg = new MoaConfig();
		return mcfg.getPingUrl();
	}
	
	// id of an idle queue if one exists, otherwise the queue with the fewest requests; -1 on failure
	public static int getMinload()
	{
		
		Session sess = HibernateUtil.getCurrentSession();
		
		try
		{
			// Selects queues whose id appears in no request's queueId. The first such id comes
			// back as a Long and is narrowed to int.
			List idleServers = sess.find("select qi.id  from qi in class valrito.modell.QueueInfo where qi.id not in (select r.queueId from r in class valrito.modell.Request)");
			if (idleServers.size() > 0)
				return ((Long)idleServers.get(0)).intValue();
			
			
	    
			String query = "";
			// The inner join counts requests per queue and sorts ascending, so the first row is
			// the queue with the fewest requests. canOrderSort only chooses whether to sort by the
			// count expression or by its alias c.
			if (canOrderSort)
				query = "select q.id as {qi.id}, q.url as {qi.url}, q.ts as {qi.ts}, count(r.id) as c from request r, queue_info q where r.queue_id = q.id group by q.id,q.url,q.ts order by count(r.id)";
			else
				query = "select q.id as {qi.id}, q.url as {qi.url}, q.ts as {qi.ts}, count(r.id) as c from request r, queue_info q where r.queue_id = q.id group by q.id,q.url,q.ts order by c";
			
			List server = sess.createSQLQuery(query, "qi", QueueInfo.class).list();
			
			
			if (server.size() > 0)
				return (int)((QueueInfo)server.get(0)).getId();
			
			
		} catch (HibernateException he)
		{
			logger.warn("HibernateException",he);
		} catch (Exception e)
		{
			logger.warn("Exception",e);
		}
		return -1;
	}
	
	
}
