package net.teldator.union.core.event;

import java.lang.reflect.Method;

public class EventListener
{

	private Object listener;
	private Method method;
		
	public EventListener () {
		super();
	}

	public Object getListener () {
		return listener;
	}

	public void setListener (Object i_listener) {
		listener = i_listener;
	}

	public Method getMethod () {
		return method;
	}

	public void setMethod (Method i_method) {
		method = i_method;
	}
	
	/**
	 * We need a hashcode method overridden in order for our set objects that
	 * contain Event Listeners to actually be able to detect addition of an event
	 * listeners that may already be in the set..
	 */
	public int hashCode() {
		return listener.hashCode() ^ method.hashCode();
	}
	
	/**
	 * We need an equals method overridden in order for our set objects that
	 * contain Event Listeners to actually be able to detect addition of an event
	 * listeners that may already be in the set.
	 */
	public boolean equals(Object i_listener) {
		if (!(i_listener instanceof EventListener)) {
			return false;
		}
		EventListener comparisonCallback = (EventListener) i_listener;

		// Make sure both the listener and callback method are equivilent before saying two
		// EventListeners are equal.
		if (comparisonCallback.getListener().equals(this.getListener()) 
			&& comparisonCallback.getMethod().getName().equals(this.getMethod().getName())) {
			return true;
		}
		return false;
	}

}
