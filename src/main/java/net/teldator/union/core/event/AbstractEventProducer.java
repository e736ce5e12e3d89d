/*
 * Keeps, per event name, a set of listener objects paired with the public callback methods they
 * registered, and delivers events to them by reflection. addEventListener resolves the callback
 * against the class given by getEventClassMap, falling back to Event, and stores the object and
 * method pair. removeEventListener rebuilds the same pair to take it out, and dispatchEvent
 * invokes every stored callback for a name. The map of names to sets is shared state: the map is
 * locked while sets are created, cleared or listed, and each set is locked on its own while it is
 * changed or copied.
 */
package net.teldator.union.core.event;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.AbstractClientIO;
import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public abstract class AbstractEventProducer extends AbstractClientIO implements
        EventProducer 
{
	private static Logger logger = Logger.getLogger(AbstractEventProducer.class);
	
	/**
	 * Event name to HashSet of EventListener. A set is created on the first registration for its
	 * name and is only emptied by removals; shutdown clears the whole map.
	 */
	private Map             listenersByEvent;
	
	public AbstractEventProducer()
	{
		super();
		listenersByEvent = new HashMap();
	}
	
	public void addEventListener(String eventName, Object object, String callback) 
	{
		// A null listener is ignored without any log entry.
		if(object == null)
			return;
		
		// Verify that the object implements the callback.
        Method method       = null;
        Class eventParam    = null;
        
        //
        // Ensure that the listener map is prepared
        //
        
        HashSet listeners = (HashSet)listenersByEvent.get(eventName);
        // Fast path: when the set already exists, the map lock is not taken at all.
        if(listeners == null)
        {
            synchronized(listenersByEvent)
            {
                // The second lookup under the map lock stops two threads registering the same new
                // name from each putting its own set, which would lose one set and its listener.
                listeners = (HashSet)listenersByEvent.get(eventName);
                if(listeners == null)
                {
                    listeners = new HashSet();
                    listenersByEvent.put(eventName, listeners);
                }
            }
        }
        
        // Locking the set makes the check-and-add below atomic with respect to removal and to the
        // copy taken by dispatchEvent.
        synchronized(listeners)
        {
            //
            // Verify that the callback signature is correct; each
            // event maps to a subclass of Event (or Event itself).
            // 
            
    		try
    		{
        		// getMethod matches parameter types exactly and finds only public methods, so a
        		// name with no mapping needs a public callback declared with an Event parameter;
        		// one declared for a subclass or for Object is not found.
        		eventParam     = (Class)getEventClassMap().get(eventName);
        		
                if(eventParam == null)
                    eventParam = Event.class;
                
    			method = object.getClass().getMethod(callback, new Class[]{eventParam});
    		}
    		catch(NoSuchMethodException e)
    		{
    		    logger.error("Object ["+object.toString()+"] requested a callback ["+callback+"] for Event ["+eventName+"] with event class ["+eventParam+"] but does not implement the callback method.", e);
    			// Registration is abandoned after logging, and the caller gets no exception or
    			// result saying the listener was not added.
    			return;
    		}
            
            EventListener listener = new EventListener();
            listener.setMethod(method);
            listener.setListener(object);
            
        	// Duplicates are judged by EventListener's equals and hashCode.
        	if(!listeners.contains(listener))
        	    listeners.add(listener);
        }
	}
	
	/**
	 * Resolves the same Method as addEventListener and removes a newly built EventListener, which
	 * matches the stored one only through EventListener equality; an unknown name, a null object
	 * or a missing callback just returns.
	 */
	public void removeEventListener(String eventName, Object object, String callback) 
	{
		if(object == null)
			return;
		
        Method method       = null;
        Class eventParam    = null;
        
        Set listeners = (Set)listenersByEvent.get(eventName);
        if(listeners == null)
        	return;
        
		synchronized(listeners)
		{
	        try
			{
				eventParam     = (Class)getEventClassMap().get(eventName);
        		
	            if(eventParam == null)
	                eventParam = Event.class;

			    method = object.getClass().getMethod(callback, new Class[]{eventParam});
			}
			catch(NoSuchMethodException e)
			{
	    		logger.error("Object ["+object.toString()+"] requested to remove callback ["+callback+"] for remote Event ["+eventName+"] with event class ["+eventParam+"] but does not implement the callback method.");
				return;
			}
            
            EventListener listener = new EventListener();
            listener.setMethod(method);
            listener.setListener(object);
			
			listeners.remove(listener);
		}
	}
	
    public void dispatchEvent(String eventName, Event event) {
    	
        // An event name nobody registered for is a no-op.
        HashSet listeners = (HashSet)listenersByEvent.get(eventName);
        if(listeners == null)
            return;

        HashSet clone = null;
        
        synchronized(listeners)
        {
            // Clone the listeners so that no lock is held while the
            // event is dispatched.
            clone = (HashSet)listeners.clone();
        }
        
        // Listeners are called in HashSet order, which is not defined. A listener added or removed
        // during dispatch affects the next event, not this one.
        for(Iterator i = clone.iterator() ; i.hasNext() ; )
        {
            EventListener listener = (EventListener)i.next();
            try {
                listener.getMethod().invoke(listener.getListener(), new Object[]{event});
            } catch (Exception e) {
                // Any failure, including an exception thrown inside the callback and wrapped by
                // invoke, is logged and the loop goes on, so one failing listener does not stop
                // the rest.
                logger.error("Error in dispatching event ["+eventName+"] to Object ["+listener.getListener()+"] callback method ["+listener.getMethod().getName()+"].", e);
            }
        }
    }
    
	/**
	 * Maps event names to the Class objects of their events.  These mappings 
	 * enable calls to the addEventListener() method to verify that a class 
	 * implements a callback for the event.
	 */
	public abstract Map getEventClassMap();

	/* (non-Javadoc)
     * @see net.teldator.union.core.AbstractClientIO#shutdown()
     */
    public void shutdown() {
        // The flag check and the base shutdown run under the instance lock, so a repeated or
        // concurrent call returns before clearing anything again.
        synchronized(this)
        {
            if(m_isShutdown)
                return;
            
            super.shutdown();
        }
        
        // Clearing under the map lock keeps it from racing set creation in addEventListener and
        // the listing in runDiagnostic.
        synchronized(listenersByEvent)
        {
            listenersByEvent.clear();
        }
    }
    
    /* (non-Javadoc)
     * @see net.teldator.union.core.AbstractClientIO#runDiagnostic()
     */
    public void runDiagnostic(DiagnosticWriter writer) {
        synchronized(listenersByEvent)
        {
            for(Iterator i = listenersByEvent.keySet().iterator() ; i.hasNext() ; )
            {
                String eventName = (String)i.next();
                // Listener names are gathered as strings in a set, so two objects with equal
                // toString values are reported once.
                Set listeners = new HashSet();

                synchronized(listenersByEvent.get(eventName))
                {
                    for(Iterator j = ((HashSet)listenersByEvent.get(eventName)).iterator() ; j.hasNext() ; )
                        listeners.add(((EventListener)j.next()).getListener().toString());
                }
                
                // One line per event name. For example, listeners whose strings are A and B are
                // joined by PipeUtil.join with a pipe separator, in set order.
                writer.write("Event Listeners For ["+eventName+"]", PipeUtil.join(listeners, "|"));
            }
        }
    }
}
