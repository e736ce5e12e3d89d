package net.teldator.union.core.event;

/**
 * The {@link #getProperty(String)} method
 * provides access to a set of properties that describe the
 * event. Each event may have a different set of
 * properties; see the documentation contained within classes that
 * implement this interface for more information.
 */
public interface Event
{

	public Object getProperty (String i_name);

	/**
	 * Determines whether the default action for this event has
	 * been canceled.
	 */
	public boolean isCanceled ();

	/**
	 * Prevents the default action associated with this event from
	 * occurring, if possible. If the default action can be
	 * prevented, <code>preventDefault()</code> sets this
	 * <code>Event</code>'s <code>canceled</code> flag to
	 * <code>true</code>. In some implementations of this
	 * framework, certain events may not be able to be prevented;
	 * see the subclass definition of <code>preventDefault()</code>
	 * for more information.
	 */
	public void preventDefault ();

}
