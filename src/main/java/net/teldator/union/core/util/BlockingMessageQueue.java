package net.teldator.union.core.util;

import java.util.LinkedList;

/**
 * This class provides a queue data structure for transmitting messages
 * from one thread to another with synchronization.  Enqueued elements are available for
 * dequeuing immediately. 
 */

public class BlockingMessageQueue implements MessageQueue
{
    /**
     * Guarded by this object's monitor in the synchronized methods; emptied once a dequeue
     * sees the queue closed.
     */
    private LinkedList items;
    private boolean closed;
    
    public BlockingMessageQueue()   {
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
    	notify();
    }

    @Override
    public synchronized void enqueueFirst(Object item) {
    	items.addFirst(item);
    	notify();
    }

    @Override
    public synchronized Object dequeue() throws QueueClosedException    {
        // Interrupts are swallowed, so a waiting consumer leaves this loop only when an item
        // arrives or close is called.
        while( (items.isEmpty()) && (!closed) )  {
            try {
            	// Block until there is something in the queue or the
            	// queue is closed.
            	wait();
            }    catch(InterruptedException e) {}
        }
        
        // Closing takes priority: items still queued are dropped and never returned.
        if(closed) {
            // Empty the queue so that GC starts cleaning up.
            items.clear();
            throw new QueueClosedException();
        }
        
        return items.removeFirst();
    }

    @Override
    public synchronized void close()    {
        closed = true;
        notifyAll();
    }
}
