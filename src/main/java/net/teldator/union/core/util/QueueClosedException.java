package net.teldator.union.core.util;

import net.teldator.union.core.exception.UnionException;

/**
 * This class is the exception thrown when dequeue is called on a close queue
 * object. 
 */
public class QueueClosedException extends UnionException	{

	/**
	 * Thrown by dequeue once a queue is closed, or once a FlushableQueue has drained after flush.
	 */
	public QueueClosedException() {
		super();
	}

	public QueueClosedException(String message) {
		super(message);
	}

	public QueueClosedException(String message, Throwable cause) {
		super(message, cause);
	}

}
