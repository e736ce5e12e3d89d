package net.teldator.union.core.event;

import java.util.Map;

/**
 * This is a standard base class for locally fired events. Subclasses will
 * extend to provider access to particular properties based on the unique
 * set of properties required by a particular event.
 */
public abstract class BaseEvent implements Event
{
	protected Map  properties = null;
	private   boolean  canceled = false;
		
	public BaseEvent() {
	}
	
	public BaseEvent(Map i_properties) {
		if (i_properties != null) {
			properties = i_properties;
		}
	}

	/**
	 * Returns an event property using the property name.
	 */
	public Object getProperty (String i_name) {
		return properties.get(i_name);
	}

	/**
	 * Determines whether the default action for this event has
	 * been cancelled.
	 */
	public boolean isCanceled () {
		return canceled;
	}

	/**
	 * Prevents the default action associated with this event from
	 * occurring, if possible. If the default action can be
	 * prevented, preventDefault() sets this {@link Event}'s
	 * {@link Event#isCanceled() canceled} flag to
	 * <code>true</code>. In some implementations of this
	 * framework, certain events may not be able to be prevented;
	 * see the subclass definition of <code>preventDefault()</code>
	 * for more information.
	 */
	public void preventDefault() {
		canceled = true;
	}

}
