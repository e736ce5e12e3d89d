package net.teldator.union.core.connection.websocket;

import java.util.Set;

import net.teldator.union.core.connection.protocol.ClientProtocol;

/**
 * Builds the server's WebSocket handshake response for one protocol version.
 */
public interface WebSocketHandshake {

	public ClientProtocol getVersion();
	
	public byte[] buildHandshake(String p_initialTextFrame, Set p_origins);
	
}
