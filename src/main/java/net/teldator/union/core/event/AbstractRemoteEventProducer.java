/*
 * Adds a second, independent registry for remote events alongside the local one inherited from
 * AbstractEventProducer, built the same way: event name to a locked set of object and reflected
 * callback pairs. Callbacks are checked against getRemoteEventClassMap, defaulting to RemoteEvent,
 * and notifyListeners invokes every callback stored for a name. How a remote event is sent is left
 * to the subclass's dispatchRemoteEvent methods. shutdown clears the inherited local listeners
 * through the parent before clearing the remote ones.
 */
package net.teldator.union.core.event;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public abstract class AbstractRemoteEventProducer extends AbstractEventProducer implements
        RemoteEventProducer 
{
    private static Logger logger = Logger.getLogger(AbstractRemoteEventProducer.class);

    /**
     * Remote event name to HashSet of EventListener. It is separate from the parent's private map,
     * so a name registered both locally and remotely has two distinct sets.
     */
    private Map             remoteListenersByEvent;
    
    public AbstractRemoteEventProducer()
    {
        super();
        remoteListenersByEvent = new HashMap();
    }
    
    public void addRemoteEventListener(String eventName, Object object, String callback) 
    {
        if(object == null)
            return;
        
        // Verify that the object implements the callback.
        Method method       = null;
        Class eventParam    = null;
        
        //
        // Ensure that the listener map is prepared
        //
        
        HashSet listeners = (HashSet)remoteListenersByEvent.get(eventName);
        // Same double-checked creation as the local registry: the lookup is repeated under the map
        // lock so concurrent first registrations for one name end up sharing a single set.
        if(listeners == null)
        {
            synchronized(remoteListenersByEvent)
            {
                listeners = (HashSet)remoteListenersByEvent.get(eventName);
                if(listeners == null)
                {
                    listeners = new HashSet();
                    remoteListenersByEvent.put(eventName, listeners);
                }
            }
        }
        
        // Holding the set lock keeps the check-and-add atomic against removals and against the
        // copy taken in notifyListeners.
        synchronized(listeners)
        {
            //
            // Verify that the callback signature is correct; each remote
            // event maps to a RemoteEvent class (or RemoteEvent itself).
            // 
            
            try
            {
                // The parameter must be exactly the mapped class, or RemoteEvent when the name has
                // no mapping. getMethod does not find a callback declared for a broader type such
                // as Object.
                eventParam     = (Class)getRemoteEventClassMap().get(eventName);
                
                if(eventParam == null)
                    eventParam = RemoteEvent.class;
                
                method = object.getClass().getMethod(callback, new Class[]{eventParam});
            }
            catch(NoSuchMethodException e)
            {
                logger.error("Object ["+object.toString()+"] requested a callback ["+callback+"] for remote Event ["+eventName+"] with event class ["+eventParam+"] but does not implement the callback method.", e);
                // Failure is only logged; the object is not registered and the caller is not told.
                return;
            }
            
            EventListener listener = new EventListener();
            listener.setMethod(method);
            listener.setListener(object);
            
            // Whether an entry is a duplicate depends on EventListener's equals and hashCode.
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }
    
    /**
     * Removal builds a fresh EventListener from the resolved Method and object and relies on
     * EventListener equality to find the stored entry; an unknown name, a null object or an
     * unresolved callback returns without change.
     */
    public void removeRemoteEventListener(String eventName, Object object, String callback) 
    {
        if(object == null)
            return;
        
        Method method       = null;
        Class eventParam    = null;
        
        Set listeners = (Set)remoteListenersByEvent.get(eventName);
        if(listeners == null)
            return;
        
        synchronized(listeners)
        {
            try
            {
                eventParam     = (Class)getRemoteEventClassMap().get(eventName);
                
                if(eventParam == null)
                    eventParam = RemoteEvent.class;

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
    
    /**
     * Subclasses decide how a remote event is delivered; this class only holds the listeners that
     * notifyListeners calls.
     */
    public abstract void dispatchRemoteEvent(String eventName, RemoteEvent event);

    /**
     * Overload taking a node ID, whose meaning is left to the subclass.
     */
    public abstract void dispatchRemoteEvent(String eventName, RemoteEvent event, String nodeID);
    
    /**
     * Copies the name's set under its lock and then invokes each callback outside the lock, so a
     * callback can add or remove listeners without blocking others or disturbing this loop.
     */
    public void notifyListeners(String eventName, RemoteEvent event) {
        
        HashSet listeners = (HashSet)remoteListenersByEvent.get(eventName);
        if(listeners == null)
            return;

        HashSet clone = null;
        
        synchronized(listeners)
        {
            // Clone the listeners so that no lock is held while the
            // event is dispatched.
            clone = (HashSet)listeners.clone();
        }
        
        for(Iterator i = clone.iterator() ; i.hasNext() ; )
        {
            EventListener listener = (EventListener)i.next();
            try {
                listener.getMethod().invoke(listener.getListener(), new Object[]{event});
            } catch (Exception e) {
                // A failing callback, including one whose own exception is wrapped by invoke, is
                // logged and skipped so the remaining listeners still get the event.
                logger.error("Error in dispatching event ["+eventName+"] to Object ["+listener.getListener()+"] callback method ["+listener.getMethod().getName()+"].", e);
            }
        }
    }
    
    /**
     * Maps remote event names to the Class objects of their events.  These 
     * mappings enable calls to the addRemoteEventListener() method to verify 
     * that a class implements a callback for the event.
     */
    public abstract Map getRemoteEventClassMap();

    /* (non-Javadoc)
     * @see net.teldator.union.core.AbstractClientIO#shutdown()
     */
    public void shutdown() {
        // The instance lock is reentrant, so the parent's shutdown can take it again inside this
        // block. It checks the same flag and clears the local listeners.
        synchronized(this)
        {
            if(m_isShutdown)
                return;
            
            super.shutdown();
        }
        
        // Remote listeners are cleared under the map lock, the same lock taken when sets are
        // created and listed.
        synchronized(remoteListenersByEvent)
        {
            remoteListenersByEvent.clear();
        }
    }
    
    /* (non-Javadoc)
     * @see net.teldator.union.core.AbstractClientIO#runDiagnostic()
     */
    public void runDiagnostic(DiagnosticWriter writer) {
        synchronized(remoteListenersByEvent)
        {
            // Only the remote registry is written here, after this heading line; the parent's
            // runDiagnostic is not called.
            writer.write("Registered Event Listeners");
            for(Iterator i = remoteListenersByEvent.keySet().iterator() ; i.hasNext() ; )
            {
                String eventName = (String)i.next();
                // Strings go into a set, so objects with equal toString values appear once per
                // event name.
                Set listeners = new HashSet();

                synchronized(remoteListenersByEvent.get(eventName))
                {
                    for(Iterator j = ((HashSet)remoteListenersByEvent.get(eventName)).iterator() ; j.hasNext() ; )
                        listeners.add(((EventListener)j.next()).getListener().toString());
                }
                
                // For example, remote listeners whose strings are A and B give a line for that
                // event with A and B joined by a pipe, in set order.
                writer.write("Remote Event ["+eventName+"]", PipeUtil.join(listeners, "|"));
            }
        }
    }
}
