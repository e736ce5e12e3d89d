package net.teldator.union.core.event;

import net.teldator.union.api.Connection;

/**
 * A class to describe the kinds of events that
 * take place on a connection.
 */
public class ConnectionEvent extends BaseEvent
{
	
	//	Event Types
	public static final String CONNECTION_EVENT          = "CONNECTION";
	public static final String CONNECTION_CLOSED_EVENT   = "CONNECTION_CLOSED";
	public static final String CONNECTION_REFUSED_EVENT  = "CONNECTION_REFUSED";

	// Event Attributes
	private Connection connection;
	private String  reason;
	
	public ConnectionEvent(Connection i_connection, String i_reason) {
		connection = i_connection;
		reason = i_reason;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public String getReason() {
		return reason;
	}
}
