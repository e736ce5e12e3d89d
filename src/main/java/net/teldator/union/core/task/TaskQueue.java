/*
 * Offers read and remove access to the head of a LinkedList of ScheduledTask objects.
 */
package net.teldator.union.core.task;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * @private 
 */
public class TaskQueue
{
    private static Logger log = Logger.getLogger(TaskQueue.class); 
    private LinkedList queue;
    
    public TaskQueue()
    {
        super();

        queue = new LinkedList();
    }
    
    public void enqueue(ScheduledTask task)
    {
        // No-op
    }

    public ScheduledTask peek()
    {
        if(!queue.isEmpty())
            return (ScheduledTask)queue.getFirst();
        else
            return null;
    }

    public int size()
    {
        return queue.size();
    }
    
    /**
     * LinkedList.remove throws NoSuchElementException on an empty list, unlike peek, which returns
     * null; check isEmpty first.
     */
    public void removeHead()
    {
        queue.remove();
    }

    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
}
