/*
 * Adds remote-event listener registration, a map from remote event names to classes, and dispatch
 * to all nodes or to one node by ID.
 */
package net.teldator.union.core.event;

import java.util.Map;

public interface RemoteEventProducer
extends EventProducer
{
	
	public void addRemoteEventListener(String name, Object listener, String method);
	public void removeRemoteEventListener(String name, Object listener, String method);
	public Map getRemoteEventClassMap();
	
	public void dispatchRemoteEvent(String name, RemoteEvent payload);
	public void dispatchRemoteEvent(String name, RemoteEvent payload, String nodeID);
}
