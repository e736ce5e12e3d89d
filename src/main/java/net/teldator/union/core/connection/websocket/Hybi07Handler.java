/*
 * Builds the version 07 WebSocket upgrade reply in one pass. It reads the Sec-WebSocket-Key and
 * Sec-WebSocket-Origin headers and echoes the origin only if it is allowed. It then appends
 * Sec-WebSocket-Accept, the Base64 text of the SHA-1 digest of the key joined with the fixed
 * protocol GUID.
 */
package net.teldator.union.core.connection.websocket;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import net.teldator.union.core.connection.protocol.ClientProtocol;
import net.teldator.union.core.connection.protocol.ProtocolConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * WebSocket handshake logic for version 07.
 */
public class Hybi07Handler implements WebSocketHandshake {

	private static Logger log = Logger.getLogger(Hybi07Handler.class);
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	
	
	@Override
	public ClientProtocol getVersion() {
		return ClientProtocol.HYBI07;
	}

	
	@Override
	public byte[] buildHandshake(String p_initialTextFrame, Set p_origins) {
		StringBuilder result = new StringBuilder(256);
		
		String handshakeKey = ProtocolConnection.getHeaderValue("Sec-WebSocket-Key", p_initialTextFrame);
		// Unlike the version 11 handler, this one reads the origin from Sec-WebSocket-Origin
		// rather than Origin.
		String incomingOrigin = ProtocolConnection.getHeaderValue("Sec-WebSocket-Origin", p_initialTextFrame);
		
		String origin;
		if (p_origins.contains(incomingOrigin) || p_origins.contains("*")) {
			origin = incomingOrigin;
		}
		else {
			origin = "";
		}
		
		result
				.append("HTTP/1.1 101 Switching Protocols\r\n")
				.append("Cache-Control: no-cache\r\n")
				.append("Upgrade: WebSocket\r\n")
				.append("Connection: Upgrade\r\n")
				.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n")
				.append("Access-Control-Allow-Credentials: true\r\n")
				.append("Access-Control-Allow-Headers: content-type\r\n");

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			String key = handshakeKey + WEBSOCKET_GUID;
			byte[] digest = md.digest(key.getBytes());
			byte[] encodedDigest = Base64.encodeBase64(digest);

			// The blank line that ends the headers is written only here, so when SHA-1 is
			// unavailable the reply lacks both the accept header and its terminator.
			result
					.append("Sec-WebSocket-Accept: ")
					.append(new String(encodedDigest))
					.append("\r\n\r\n");
		} catch (NoSuchAlgorithmException e) {
			log.error("Could not find MD5 alogrithm for WebSocket.", e);
		}
		
		return result.toString().getBytes();
	}
	
}
