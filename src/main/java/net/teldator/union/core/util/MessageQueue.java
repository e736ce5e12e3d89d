package net.teldator.union.core.util;

/**
 * This interface defines the methods for an object that can be used as a
 * queue for passing items (messages, commands) between threads.
 */
public interface MessageQueue {
    
	/**
	 * The number of items in the queue
	 */
    public int size();
    /**
     * Enqueue an item (messge, command) on the tail of the queue.
     * 
     * @param item the item (messge, command) to be enqueued
     */
    public void enqueue(Object item);

    /**
     * Enqueue an item (messge, command) at the head of the queue.
     * 
     * @param item the item (messge, command) to be enqueued
     */
    public void enqueueFirst(Object item);

    /**
     * Dequeue an item (messge, command) from the head of the queue. 
     * Implementations may block until an item is available.
     * 
     * @throws QueueClosedException if the queue has been closed
     * @return an instance of the item on the head of the queue
     */
    public Object dequeue() throws QueueClosedException;
    
    /**
     * Signal that the queue is closed and should be cleaned up.
     */
    public void close();
}
