package net.teldator.union.core.util;

import java.util.LinkedList;

import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * This class provides a queue data structure for transmitting messages
 * from one thread to another with synchronization.  Enqueued elements are available for
 * dequeuing immediately. 
 */

public class FlushableQueue implements MessageQueue
{
	private static Logger log = Logger.getLogger(FlushableQueue.class);
    private LinkedList items;
    private boolean closed;
    /**
     * Once set, dequeue stops waiting on an empty queue and drains the remaining items before
     * throwing QueueClosedException.
     */
    private boolean flushing;
    private Object flushLock;
    
    public FlushableQueue()   {
        items = new LinkedList();
        closed = false;
        flushing = false;
        flushLock = new Object();
    }
    
    @Override
    public synchronized int size() {
    	return items == null ? 0 : items.size();
    }
    
    @Override
    public synchronized void enqueue(Object item) {
    	// Dropped once a dequeue has seen the queue closed or drained.
    	if(items != null)
    		items.add(item);
    	notify();
    }

    @Override
    public synchronized void enqueueFirst(Object item) {
    	if(items != null)
    		items.addFirst(item);
    	notify();
    }

    @Override
    public synchronized Object dequeue() throws QueueClosedException    {
        while( (!closed) && !flushing && (items.isEmpty()))  {
            try {
            	// Block until there is something in the queue or the
            	// queue is closed.
            	wait();
            }    catch(InterruptedException e) {}
        }
        
        // Wakes a flush caller waiting on flushLock. Lock order is always this queue's monitor
        // first, then flushLock.
        if(closed || (flushing && (items == null || items.isEmpty()))) {
            // Set the queue to null so that GC starts cleaning up.
        	items = null;
        	synchronized(flushLock)	{
        		flushLock.notify();
        	}
            throw new QueueClosedException();
        }
        
        return items.removeFirst();
    }
    
    /**
     * Releases the queue monitor before waiting so consumers can drain items. Returns after the
     * drain ends, close is called, or 5000 ms pass.
     */
    public void flush() {
    	synchronized(this)	{
	    	flushing = true;
	    	notify();
    	}
    	synchronized(flushLock) {    		
        	// Nothing to wait for if the queue is already closed or drained; an empty queue may
        	// still have its last item in the writer's hands.
        	if(!closed && items != null)	{
        		try	{
        			flushLock.wait(5000);
        		}	catch(InterruptedException e)	{}
        	}
    	}
    }

    @Override
    public synchronized void close()    {
        closed = true;
        // Releases any flush caller still waiting.
        synchronized(flushLock)	{
        	flushLock.notify();
        }
        notifyAll();
    }
    
    /**
     * Write diagnostic data to the DiagnosticWriter passed.
     * 
     * @param diagWriter The DiagnosticWriter to diagnose with.
     */
    public void writeDiagnostics(DiagnosticWriter diagWriter)  {
    	diagWriter.write("Queue Size", size());
    	diagWriter.write("Queue Is Flushing", flushing);
    	diagWriter.write("Queue Is Dead", closed);
    }
    
    
}
