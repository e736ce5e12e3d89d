/*
 * Extends the managed producer with a separate registry for remote events, keyed by name, whose
 * reflective callbacks are found through getRemoteEventClassMap. Remote listeners are kept in a
 * different map from local ones, so an object must register with addRemoteEventListener to receive
 * remote events. Subclasses supply dispatchRemoteEvent to send payloads to other nodes, and
 * dispatchRemoteEventLocally invokes the callbacks registered here. shutdown clears both
 * registries in one pass.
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

public abstract class ManagedRemoteEventProducer
extends ManagedEventProducer 
implements RemoteEventProducer
{
	private static Logger logger 
		= Logger.getLogger(ManagedRemoteEventProducer.class);
	
	/**
	 * Remote event name to HashSet of EventListener, kept apart from the inherited local registry;
	 * each set is the lock for its own changes.
	 */
	private Map remoteListenersByEvent = new HashMap();
	
	public ManagedRemoteEventProducer() {
		super();
	}
	
	
	public void addRemoteEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString) {
		if (i_callbackObject == null) {
			// no-op
			return;
		}
		HashSet listeners = (HashSet) remoteListenersByEvent.get(i_event);
		if (listeners == null) {
			synchronized (remoteListenersByEvent) {
				listeners = (HashSet) remoteListenersByEvent.get(i_event);
				if (listeners == null) {
					listeners = new HashSet();
					remoteListenersByEvent.put(i_event,listeners);
				}
			}
		}
		synchronized (listeners) {
			Method callbackMethod = null;
			Class eventClass = (Class) getRemoteEventClassMap().get(i_event);
			if (eventClass == null) eventClass = RemoteEvent.class; // If there is no class defined, it must be the default Union event.

			try {
				// Lookup falls back to RemoteEvent rather than Event, so for an unmapped name the
				// public callback must take exactly RemoteEvent; a method that takes Event is not
				// found.
				callbackMethod = i_callbackObject.getClass().getMethod(i_callbackMethodString, new Class [] {eventClass});
			} catch (NoSuchMethodException e) {
				logger.error("Object [" + i_callbackObject.toString() + "] requested a callback ["+i_callbackMethodString+"] for remote Event [" + i_event + "] with event class ["+eventClass+"] but does not implement the callback method.",e);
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

	public void removeRemoteEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString) {
		if (i_callbackObject == null) {
			// no-op
			return;
		}
		Set listeners = (Set) remoteListenersByEvent.get(i_event);
		if (listeners == null)  {
			// no-op
			return;
		}
		synchronized (listeners) {
			Method callbackMethod = null;
			Class eventClass = (Class) getRemoteEventClassMap().get(i_event);
			if (eventClass == null) eventClass = RemoteEvent.class; // If there is no class defined, it must be the default Union event.
				
			try {
				callbackMethod = i_callbackObject.getClass().getMethod(i_callbackMethodString, new Class [] {eventClass});
			} catch (NoSuchMethodException e) {
				logger.error("Object [" + i_callbackObject.toString() + "] requested to remove callback [" + i_callbackMethodString + "] for remote Event [" + i_event + "] with event class ["+eventClass+"] but does not implement the callback method.");
				return;
			}

			EventListener eventListener = new EventListener();
			eventListener.setMethod(callbackMethod);
			eventListener.setListener(i_callbackObject);
			// Removal matches by listener object and method name, the same equality used when
			// adding.
			listeners.remove(eventListener);
		}
	}

	
	/**
	 * Subclasses must implement this method so that
	 * they can dispatch their RemoteEvent to their associated nodes.
	 * @param event
	 * @param payload
	 */
	public abstract void dispatchRemoteEvent(String event, RemoteEvent payload);

	
	/**
	 * Subclasses must implement this method so that
	 * they can dispatch their RemoteEvent to a node.
	 * @param event
	 * @param payload
	 * @param nodeID
	 */
	public abstract void dispatchRemoteEvent(String event, RemoteEvent payload, String nodeID);
	
	
	
	/**
	 * Notifies the listeners registered on this node for the given
	 * remote event.
	 */
	public void dispatchRemoteEventLocally(String i_event, RemoteEvent i_payload) {
		HashSet listeners = (HashSet) remoteListenersByEvent.get(i_event);
		if (listeners == null) return;

		HashSet cloneSet = null;

		synchronized(listeners) {
			// Copying under the lock and calling outside it lets callbacks change remote
			// registrations while dispatch runs; each failing callback is logged and the rest
			// still run.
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
	
	
	// Override this method in subclasses.
	public abstract Map getRemoteEventClassMap();

	
	public void shutdown() {
		// Only the first call gets past this check; onShutdown then runs once, before either
		// registry is cleared.
		synchronized (this) {
			if (m_isShutdown) return;
			else {
				m_isShutdown = true;
				m_isRunning = false;
			}
		}
		onShutdown();
		// super.shutdown() would see m_isShutdown already true and return, so the inherited
		// registry is cleared through shutdownFromSubclass instead.
		super.shutdownFromSubclass();
		synchronized (remoteListenersByEvent) {
			remoteListenersByEvent.clear();
		}
	}
	
	
	public void runDiagnostic(DiagnosticWriter out) {
		// The inherited diagnostic writes local listeners first. Remote ones follow in their own
		// block, one line per event name, with distinct listener toString values joined by a pipe.
		super.runDiagnostic(out);
		out.writeObjectStart("Registered RemoteEvent Listeners");
		synchronized (remoteListenersByEvent) {
			for (Iterator e=remoteListenersByEvent.keySet().iterator(); e.hasNext();) {
				String event = (String) e.next();
				Set names = new HashSet();
				synchronized (remoteListenersByEvent.get(event)) {
					for (Iterator l=((HashSet)remoteListenersByEvent.get(event)).iterator(); l.hasNext();) {
						EventListener listener = (EventListener) l.next();
						names.add(listener.getListener().toString());
					}
				}
				out.write("Event [" + event + "]", PipeUtil.joinSet(names,"|"));
			}
		}
		out.writeObjectEnd("Registered RemoteEvent Listeners");
	}
}
