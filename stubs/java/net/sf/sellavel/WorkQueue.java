/*
 * Stand-in for the sellavel worker-pool library, which no registry serves: a queue of items
 * served by the worker threads that its WorkerFactory starts.
 */
package net.sf.sellavel;

import java.util.LinkedList;

public class WorkQueue {

	private final LinkedList items = new LinkedList();
	private WorkerFactory factory;
	private int workers;
	private int busy;

	public synchronized void setWorkerFactory(WorkerFactory factory) {
		this.factory = factory;
	}

	/** Queues an item; one more worker is started while items wait and the limit allows. */
	public synchronized void add(Object o) throws QueueException {
		if (workers == 0) {
			throw new QueueException("No worker serves this queue.");
		}
		items.addLast(o);
		if (items.size() > workers - busy && workers < factory.getLimit()) {
			factory.startOne(this);
		}
		notifyAll();
	}

	/** Items waiting. */
	public synchronized int size() {
		return items.size();
	}

	/** Workers busy with an item. */
	public synchronized int getCount() {
		return busy;
	}

	synchronized void register() {
		workers++;
	}

	synchronized Object take() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		busy++;
		return items.removeFirst();
	}

	synchronized void done() {
		busy--;
	}
}
