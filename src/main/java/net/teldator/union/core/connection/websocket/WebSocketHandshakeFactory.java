/*
 * Maps a version header value to one of three handlers, created once when the class loads and
 * shared by all callers. A null value or one below 7 gives draft 76, 7 to 10 gives version 07, and
 * 11 and up gives version 11. A non-numeric value throws NumberFormatException.
 */
package net.teldator.union.core.connection.websocket;

/**
 * Selects the handshake handler for a WebSocket protocol version.
 */
public class WebSocketHandshakeFactory {

	private static WebSocketHandshake draft76Handler;
	private static WebSocketHandshake hybi07Handler;
	private static WebSocketHandshake hybi11Handler;
	
	
	static {
		draft76Handler = new Draft76Handshake();
		hybi07Handler = new Hybi07Handler();
		hybi11Handler = new Hybi11Handler();
	}
	
	
	public static WebSocketHandshake selectHandler(String p_version) {
		if (p_version != null) {
			int version = Integer.parseInt(p_version);
			if (version >= 11) {
				return hybi11Handler;
			} else if (version >= 7) {
				return hybi07Handler;
			}
		}
		
		return draft76Handler;
	}
	
}
