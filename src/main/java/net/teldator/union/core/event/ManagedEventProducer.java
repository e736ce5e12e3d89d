/*
 * Gives a managed component a registry of named callbacks, so that registrations end with the
 * component's shutdown and appear in its diagnostics. addEventListener looks up a public callback
 * that takes the class from getEventClassMap, and subclasses call dispatchEvent to reach these
 * callbacks. shutdown runs once and calls onShutdown while listeners are still registered, then
 * clears them. shutdownFromSubclass only clears them, for subclasses that keep their own shutdown
 * bookkeeping.
 */
package net.teldator.union.core.event;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public abstract class ManagedEventProducer
extends BaseComponent
implements EventProducer
{
	private static Logger logger 
		= Logger.getLogger(ManagedEventProducer.class);
	
	/**
	 * Event name to HashSet of EventListener; each set doubles as the lock that guards changes to
	 * itself.
	 */
	private Map listenersByEvent = new HashMap();
	
	public ManagedEventProducer() {
		super();
	}
	
	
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
				// The callback must be public, and its one parameter must be exactly the mapped
				// class, or Event when the name is unmapped; otherwise the error is logged and
				// nothing is registered.
				callbackMethod = i_callbackObject.getClass().getMethod(i_callbackMethodString, new Class [] {eventClass});
			} catch (NoSuchMethodException e) {
				logger.error("Object [" + i_callbackObject.toString() + "] requested a callback ["+i_callbackMethodString+"] for Event [" + i_event + "] with event class ["+eventClass+"] but does not implement the callback method.",e);
				return;
			}

			EventListener eventListener = new EventListener();
			eventListener.setMethod(callbackMethod);
			eventListener.setListener(i_callbackObject);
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
				logger.error("Object [" + i_callbackObject.toString() + "] requested to remove callback [" + i_callbackMethodString + "] for remote Event [" + i_event + "] with event class ["+eventClass+"] but does not implement the callback method.");
				return;
			}

			EventListener eventListener = new EventListener();
			eventListener.setMethod(callbackMethod);
			eventListener.setListener(i_callbackObject);
			listeners.remove(eventListener);
		}
	}

	
	/**
	 * All subclasses must dispatch events via this method in order
	 * for the listeners to be notified.
	 */
	public void dispatchEvent(String i_event, Event i_payload) {
		HashSet listeners = (HashSet) listenersByEvent.get(i_event);
		if (listeners == null) return;

		HashSet cloneSet = null;

		synchronized(listeners) {
			// Take a snapshot under the lock, then invoke without it, so callbacks may register or
			// remove listeners for this event during dispatch.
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
	
	/**
	 * Don't forget to call super.shutdown() when you extend this method
	 * in your subclass.
	 */
	public void shutdown() {
		// Checking and setting the flag under the instance lock lets only the first call proceed;
		// later calls return before onShutdown.
		synchronized (this) {
			if (m_isShutdown) return;
			else {
				m_isShutdown = true;
				m_isRunning = false;
			}
		}
		// onShutdown runs before the registry is cleared, so anything it dispatches still reaches
		// listeners.
		onShutdown();
		synchronized (listenersByEvent) {
			listenersByEvent.clear();
		}
	}
	
	/**
	 * For use by subclasses that override shutdown
	 */
	public void shutdownFromSubclass() {
		// Clears registrations without touching the shutdown flags. A subclass that has already
		// set m_isShutdown would see super.shutdown() return early and leave its listeners in
		// place.
		synchronized (listenersByEvent) {
			listenersByEvent.clear();
		}
	
	}
	
	
	public void runDiagnostic(DiagnosticWriter out) {
		super.runDiagnostic(out);
		out.writeObjectStart("Registered Event Listeners");
		synchronized (listenersByEvent) {
			for (Iterator e=listenersByEvent.keySet().iterator(); e.hasNext();) {
				String event = (String) e.next();
				// This is a Set of toString values, so an object registered with several callbacks
				// for one event is listed once; the names are joined with a pipe.
				Set names = new HashSet();
				synchronized (listenersByEvent.get(event)) {
					for (Iterator l=((HashSet)listenersByEvent.get(event)).iterator(); l.hasNext();) {
						EventListener listener = (EventListener) l.next();
						names.add(listener.getListener().toString());
					}
				}
				out.write("Event [" + event + "]", PipeUtil.joinSet(names,"|"));
			}
		}
		out.writeObjectEnd("Registered Event Listeners");
	}
}
