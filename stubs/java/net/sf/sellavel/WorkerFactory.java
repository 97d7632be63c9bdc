/*
 * Stand-in for the sellavel worker-pool library, which no registry serves: the shared factory
 * that makes workers of the prototype's class for a queue.
 */
package net.sf.sellavel;

public class WorkerFactory {

	private static final WorkerFactory INSTANCE = new WorkerFactory();
	private Class workerClass;
	private int limit = Integer.MAX_VALUE;

	public static WorkerFactory getInstance() {
		return INSTANCE;
	}

	public void setWorker(WorkerThread prototype) {
		workerClass = prototype.getClass();
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	int getLimit() {
		return limit;
	}

	/** Starts the minimum number of workers on the queue. */
	public void startWorker(WorkQueue queue) {
		for (int i = 0; i < WorkerThread.getMinLimit() && i < limit; i++) {
			startOne(queue);
		}
	}

	void startOne(WorkQueue queue) {
		WorkerThread worker;
		try {
			worker = (WorkerThread) workerClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create worker " + workerClass, e);
		}
		worker.setQueue(queue);
		worker.setDaemon(true);
		queue.register();
		worker.start();
	}
}
