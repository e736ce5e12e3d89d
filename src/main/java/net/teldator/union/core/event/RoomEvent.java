package net.teldator.union.core.event;

import net.teldator.union.api.Client;
import net.teldator.union.api.Message;
import net.teldator.union.api.Room;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.upc.UPCMessage;

/**
 * This event class holds all the information necessary to fully describe all room
 * events that happen within the Unionite. These events include things like when
 * clients are added or removed, attributes are added to rooms, and the room
 * shuts down for any reason.
 */
public class RoomEvent
extends BaseEvent
{

	// Event Types
	public static final String  INIT					= "INITIALIZED";
	public static final String  JOIN_ROOM_REQUESTED		= "JOIN_ROOM_REQUESTED";
	public static final String  ADD_CLIENT				= "ADD_CLIENT";
	public static final String  REMOVE_CLIENT			= "REMOVE_CLIENT";
	public static final String  NUM_CLIENTS_CHANGED		= "NUM_CLIENTS_CHANGED";
	public static final String  SHUTDOWN				= "SHUTDOWN";	
	public static final String 	ATTRIBUTE_CHANGED		= "ATTRIBUTE_CHANGED";
	public static final String 	ATTRIBUTE_REMOVED		= "ATTRIBUTE_REMOVED";
	public static final String  OBSERVE_ROOM_REQUESTED  = "OBSERVE_ROOM_REQUESTED";
	public static final String  ADD_OBSERVER			= "ADD_OBSERVER";
	public static final String  REMOVE_OBSERVER			= "REMOVE_OBSERVER";
	public static final String 	MODULE_MESSAGE			= "MODULE_MESSAGE";
	public static final String 	ROOM_MESSAGE			= "ROOM_MESSAGE";
		
	// Event Attributes
	
	private Room       	  room;
	private Client       	  client;
	private Message       message;
	private UPCMessage    upcMessage;
	private Attribute     attribute;
	
	public RoomEvent(Room i_room, Client i_client, Message i_message) {
		this(i_room, i_client, i_message, null, null);
	}

	public RoomEvent(Room i_room, Client i_client, Message i_message, Attribute i_attribute) {
		this(i_room, i_client, i_message, i_attribute, null);
	}
	
	public RoomEvent(Room i_room, Client i_client, Message i_message, Attribute i_attribute, UPCMessage m) {
		room = i_room;
		client = i_client;
		message = i_message;
		attribute = i_attribute;
		upcMessage = m;
	}
	
	public Client getClient() {
		return client;
	}
	
	public Room getRoom() {
		return room;
	}
	
	public Message getMessage() {
		return message;
	}
	
	public Attribute getAttribute() {
		return attribute;
	}
	
	public UPCMessage getUPCMessage() {
		return upcMessage;
	}
	
}
