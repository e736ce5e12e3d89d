/*
 * Keeps, per event name, a set of reflective callbacks and invokes them when that event is
 * dispatched. addEventListener finds a public method on the callback object that takes the class
 * getEventClassMap gives for the event, or Event when none is mapped, and stores the object and
 * method as an EventListener. removeEventListener finds the same method to delete the matching
 * entry. dispatchEvent hands the payload to each registered callback, and removeAllEventListeners
 * drops every registration.
 */
package net.teldator.union.core.event;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class BaseEventProducer implements EventProducer
{
	private static Logger logger 
		= Logger.getLogger(BaseEventProducer.class);
	
	/**
	 * Event name to HashSet of EventListener; each set is also the lock that guards changes to
	 * itself.
	 */
	private Map listenersByEvent = new HashMap();
	
	public void addEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString) {
		if (i_callbackObject == null) {
			// no-op
			return;
		}
		HashSet listeners = (HashSet) listenersByEvent.get(i_event);
		if (listeners == null) {
			synchronized (listenersByEvent) {
				listeners = (HashSet) listenersByEvent.get(i_event);
				if (listeners == null) {
					listeners = new HashSet();
					listenersByEvent.put(i_event,listeners);
				}
			}
		}
		synchronized (listeners) {
			Method callbackMethod = null;
			Class eventClass = (Class)getEventClassMap().get(i_event);
			if (eventClass == null) eventClass = Event.class; // If there is no class defined, it must be the default Union event.

			try {
				// getMethod finds only public methods with exactly this parameter type: if the map
				// gives ServerEvent.class, a callback declared as handle(Event) is not found and
				// nothing is registered.
				callbackMethod = i_callbackObject.getClass().getMethod(i_callbackMethodString, new Class [] {eventClass});
			} catch (NoSuchMethodException e) {
				logger.error("Object [" + i_callbackObject.toString() + "] requested a callback ["+i_callbackMethodString+"] for Event [" + i_event + "] but does not implement the callback method.",e);
				return;
			}

			EventListener eventListener = new EventListener();
			eventListener.setMethod(callbackMethod);
			eventListener.setListener(i_callbackObject);
			// EventListener equality compares the listener object and the method name, so a
			// repeated registration leaves one entry.
			if (!listeners.contains(eventListener)) {
				listeners.add(eventListener);
			}

		}
	}
	
	
	
	
	public void removeEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString) {
		if (i_callbackObject == null) {
			// no-op
			return;
		}
		Set listeners = (Set) listenersByEvent.get(i_event);
		if (listeners == null)  {
			// no-op
			return;
		}
		synchronized (listeners) {
			Method callbackMethod = null;
			Class eventClass = (Class) getEventClassMap().get(i_event);
			if (eventClass == null) eventClass = Event.class; // If there is no class defined, it must be the default Union event.
				
			try {
				callbackMethod = i_callbackObject.getClass().getMethod(i_callbackMethodString, new Class [] {eventClass});
			} catch (NoSuchMethodException e) {
				logger.error("Object [" + i_callbackObject.toString() + "] requested to remove callback [" + i_callbackMethodString + "] for Event [" + i_event + "] but does not implement the callback method.");
				return;
			}

			EventListener eventListener = new EventListener();
			eventListener.setMethod(callbackMethod);
			eventListener.setListener(i_callbackObject);
			listeners.remove(eventListener);
		}
	}
	
	
	
	public void dispatchEvent(String i_event, Event i_payload) {
		HashSet listeners = (HashSet) listenersByEvent.get(i_event);
		if (listeners == null) return;

		HashSet cloneSet = null;

		synchronized(listeners) {
			// Copying under the lock and invoking outside it lets callbacks add or remove
			// listeners during dispatch.
			cloneSet = (HashSet) listeners.clone();
		}

		for (Iterator l=cloneSet.iterator(); l.hasNext();) {
			EventListener evl = (EventListener) l.next();
			try {
				evl.getMethod().invoke(evl.getListener(), new Object [] {i_payload});
			} catch (Exception e) {
				logger.error("Error in dispatching event [" + i_event + "] to Object [" + evl.getListener() + "] callback method [" + evl.getMethod().getName() + "].", e);
			}
		}
	}
	
	public void removeAllEventListeners() {
		synchronized (listenersByEvent) {
			listenersByEvent.clear();
		}
	}
	

}
