package net.teldator.union.core.util;

import java.util.LinkedList;

/**
 * Takers wait on this object's monitor. Each add wakes one waiting taker.
 */
public class BlockingQueue implements MessageQueue {

	private LinkedList queue;
	private boolean closed;
	
	
	public BlockingQueue() {
		queue = new LinkedList();
		closed = false;
	}

	
	@Override
	public int size() { return queue.size(); }
	
	@Override
	public synchronized void enqueue(Object item) {
		queue.add(item);
		notify();
	}
	
	@Override
	public synchronized void enqueueFirst(Object item) {
		queue.addFirst(item);
		notify();
	}
	
	/**
	 * Waits through spurious wakeups and ignores interrupts. Once the queue is closed, dequeue throws
	 * even if items remain, and those items are dropped.
	 */
	@Override
	public synchronized Object dequeue() throws QueueClosedException {
		// Wait until a result becomes available...
		while( queue.size() == 0 && !closed ) {
			try { wait(); } catch( InterruptedException e) {}
		}
		
		if( closed ) {
			queue.clear();
			throw new QueueClosedException();
		} else {
			return queue.removeFirst();
		}
	}
	
	@Override
	public synchronized void close() {
		closed = true;
		
		notifyAll();
	}

}
