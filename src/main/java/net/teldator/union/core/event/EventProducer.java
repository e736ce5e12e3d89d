/*
 * Contract for registering callbacks by event and method name, mapping event names to payload
 * classes, and dispatching payloads.
 */
package net.teldator.union.core.event;

import java.util.Map;

public interface EventProducer
{

	public void addEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString);
	public void removeEventListener(String i_event, Object i_callbackObject, String i_callbackMethodString);
	public Map getEventClassMap();
	
	public void dispatchEvent(String i_event, Event i_payload);
	
	
}
