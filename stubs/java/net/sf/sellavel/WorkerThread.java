/*
 * Stand-in for the sellavel worker-pool library, which no registry serves: a worker that takes
 * the items of its queue one by one and hands each to doSomething.
 */
package net.sf.sellavel;

public abstract class WorkerThread extends Thread {

	private static int minLimit = 1;
	private WorkQueue queue;

	/** The number of workers kept running on a queue. */
	public static void setMinLimit(int n) {
		minLimit = n;
	}

	static int getMinLimit() {
		return minLimit;
	}

	public WorkQueue getQueue() {
		return queue;
	}

	void setQueue(WorkQueue queue) {
		this.queue = queue;
	}

	public abstract void doSomething(Object o);

	public void run() {
		while (true) {
			Object o;
			try {
				o = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				doSomething(o);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				queue.done();
			}
		}
	}
}
