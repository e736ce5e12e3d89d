package net.teldator.union.core.util;

import java.util.LinkedList;

/**
 * This class provides a queue data structure for transmitting messages
 * from one thread to another with synchronization.  Enqueued elements are available for
 * dequeuing immediately. dequeue does not block; it returns null when the queue is empty.
 */

public class NonBlockingQueue implements MessageQueue
{
    private LinkedList items;
    private boolean closed;
    
    public NonBlockingQueue()   {
        items = new LinkedList();
        closed = false;
    }
    
    @Override
    public int size() {
    	return items.size();
    }
    
    @Override
    public synchronized void enqueue(Object item) {
    	items.add(item);
    }

    @Override
    public synchronized void enqueueFirst(Object item) {
    	items.addFirst(item);
    }

    @Override
    public synchronized Object dequeue() throws QueueClosedException    {
    	// Throws once closed. Returns null when empty, so a null item cannot be told apart from an
    	// empty queue.
    	if(closed) throw new QueueClosedException();
    	else if(items.size() == 0) return null;
        return items.removeFirst();
    }

    @Override
    public synchronized void close()    {
        // Closing discards all queued items; no waiter needs waking because dequeue never blocks.
        closed = true;
        items.clear();
    }
}
