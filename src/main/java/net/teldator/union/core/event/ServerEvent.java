/*
 * Event for server-level changes to accounts, rooms and clients, carrying an optional Room and
 * Client plus a properties map handed to BaseEvent. The string constants give the event names that
 * listeners register under, and the PROP_ keys name the entries read with getProperty.
 */
package net.teldator.union.core.event;

import java.util.Map;

import net.teldator.union.api.Client;
import net.teldator.union.api.Room;

/**
 * This event class holds all the information about events that can take place related
 * the the server and administration modules.
 */
public class ServerEvent
extends BaseEvent
{
	public static final String ACCOUNT_CREATE_REQUESTED = "ACCOUNT_CREATE_REQUESTED";
	public static final String ACCOUNT_CREATED          = "ACCOUNT_CREATED";
	public static final String ACCOUNT_REMOVED			= "ACCOUNT_REMOVED";
	public static final String ROOM_CREATE_REQUESTED    = "ROOM_CREATE_REQUESTED";
	public static final String ROOM_CREATED             = "ROOM_CREATED";
	public static final String ROOM_REMOVED             = "ROOM_REMOVED";
	public static final String CLIENT_ADDED				= "CLIENT_ADDED";
	public static final String CLIENT_READY				= "CLIENT_READY";
	public static final String CLIENT_REMOVED			= "CLIENT_REMOVED";
	public static final String CLIENT_LOGIN			    = "CLIENT_LOGIN";
	public static final String CLIENT_LOGOFF		    = "CLIENT_LOGOFF";
	
	/**
	 * These are keys into the map passed to the three-argument constructor; the two-argument
	 * constructor passes null, so such events carry no properties.
	 */
	public static final String PROP_USERID                 = "USERID";
	public static final String PROP_PASSWORD               = "PASSWORD";
	public static final String PROP_ROOMDEF                = "ROOMDEF";
	
	private Room   		 room;
	private Client 		 client;
	
	public ServerEvent(Room i_room, Client i_client) {
		this(i_room, i_client, null);
	}
	
	public ServerEvent(Room i_room, Client i_client, Map i_properties) {
		super(i_properties);
		room = i_room;
		client = i_client;
	}
	
	public Room getRoom() {
		return room;
	}

	public Client getClient() {
		return client;
	}
}
