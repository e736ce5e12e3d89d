/*
 * Runs one background thread that calls onFlushTimeout on HttpClientIO objects after roughly the
 * delay they asked for. Callers use the shared instance from getInstance and add a client with
 * schedule. The thread wakes every 30 ms, notifies and clears the current slot, then moves on.
 * schedule and the thread lock on the same object, so a client is never added to a slot while it
 * is being drained.
 */
package net.teldator.union.core.connection.protocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

// Ring of ten 30 ms slots. Clients scheduled into a slot are notified of a flush timeout when the ring reaches that slot.
public class OutboundNotifier implements Runnable
{
    
    public OutboundNotifier()
    {
        // Field initializers have already run, so thread exists; the buckets are added during the
        // thread's first 30 ms sleep.
        thread.start();
        for (int i = 0; i < 10; i++)
        {
            buckets.add(new HashSet());
        }
    }
    
    private static Logger logger = Logger.getLogger(net.teldator.union.core.connection.protocol.OutboundNotifier.class);
    private static OutboundNotifier INSTANCE = new OutboundNotifier();
    private Thread thread = new Thread(this);
    private List buckets = new ArrayList(10);
    private int currentSlot = 0;

    public static OutboundNotifier getInstance()
    {
    	return INSTANCE;
    }
    
    public void schedule(long delayMs, HttpClientIO clientIO)
    {
        synchronized(this)
        {
        	// delayMs 100 with currentSlot 7 gives (3 + 7) % 10 = 0. Delays under 30 ms land in
        	// the current slot and fire at the next tick, and delays of 300 ms or more wrap: 300
        	// ms maps back to the current slot.
        	int triggerSlot = ((int)(delayMs / 30) + currentSlot) % 10;
        	((Set) buckets.get(triggerSlot)).add(clientIO);
        }
    }

    @Override
    public void run()
    {
         while(thread != null)
         {
            try
            {
            	 Thread.sleep(30);
            } catch (InterruptedException ex)
            {
            	// An interrupt is only logged; the slot is still processed and the loop keeps
            	// going.
            	logger.error("Exception in NIOOutboundNotifier.", ex);
            }
            
            synchronized(this)
            {
                Set bucket = (Set) buckets.get(currentSlot);
                for (Iterator iter = bucket.iterator(); iter.hasNext();)
                {
                	HttpClientIO client = (HttpClientIO) iter.next();
                	// Callbacks run on the notifier thread while holding the lock, so a slow
                	// callback delays every slot and blocks schedule.
                	client.onFlushTimeout();
                }
                bucket.clear();
                currentSlot = (currentSlot + 1) % 10;
            }
        }
    }
}
