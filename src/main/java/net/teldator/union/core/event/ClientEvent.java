package net.teldator.union.core.event;

import net.teldator.union.api.Client;
import net.teldator.union.core.attribute.Attribute;

/**
 * An Event class that holds a Client and, for attribute events, an
 * Attribute reference.  These kinds of events are passed around to
 * registered objects when certain events involving a client or one of
 * its Attributes have happened.
 */
public class ClientEvent extends BaseEvent 
{
	public static final String ATTRIBUTE_CHANGED = "ATTRIBUTE_CHANGED";
	public static final String ATTRIBUTE_REMOVED = "ATTRIBUTE_REMOVED";
	public static final String SHUTDOWN = "SHUTDOWN";
	
	private Client 		client;
	private Attribute 		attribute;
	
	public ClientEvent(Client i_client) {
		this(i_client, null);
	}
	
	public ClientEvent(Client i_client, Attribute i_attribute) {
		client = i_client;
		attribute = i_attribute;
	}
	
	public Client getClient() {
		return client;
	}
	
	public Attribute getAttribute() {
		return attribute;
	}
}
