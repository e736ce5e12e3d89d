/*
 * Builds the draft 76 WebSocket upgrade reply in two steps that share state through the MINA
 * session. buildResponse writes the response headers and stores the two Sec-WebSocket-Key headers
 * as session attributes. computeResponse later reads them back, takes the eight key bytes
 * hex-encoded in the last sixteen characters of the frame, and returns the MD5 challenge answer.
 * parseKey turns each text key into a 32-bit big-endian number for computeChallenge to hash.
 */
package net.teldator.union.core.connection.websocket;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import net.teldator.union.core.connection.protocol.ClientProtocol;
import net.teldator.union.core.connection.protocol.ProtocolConnection;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * WebSocket handshake logic for draft 76.
 */
public class Draft76Handshake implements WebSocketHandshake {

	private static Logger log = Logger.getLogger(Draft76Handshake.class);
	
	
	@Override
	public ClientProtocol getVersion() {
		return ClientProtocol.WSDRAFT76;
	}

	
	@Override
	public byte[] buildHandshake(String p_initialTextFrame, Set p_origins) {
		return null;
	}
	
	
	public byte[] buildResponse(String p_initialTextFrame, IoSession p_session, boolean secure, Set p_origins) {
		StringBuilder result = new StringBuilder(256);
		
		// Stored for computeResponse, which reads both keys back from the session.
		p_session.setAttribute("key1", ProtocolConnection.getHeaderValue("Sec-WebSocket-Key1", p_initialTextFrame));
		p_session.setAttribute("key2", ProtocolConnection.getHeaderValue("Sec-WebSocket-Key2", p_initialTextFrame));
		
		String origin = "";
		String incomingOrigin = ProtocolConnection.getHeaderValue("Origin", p_initialTextFrame);
		// The client's origin is echoed only when it is listed or a wildcard entry exists;
		// otherwise both origin headers go out empty.
		if (p_origins.contains(incomingOrigin) || p_origins.contains("*")) {
			origin = incomingOrigin;
		}
		
		result
				.append("HTTP/1.1 101 Web Socket Protocol Handshake\r\n")
				.append("Cache-Control: no-cache\r\n")
				.append("Upgrade: WebSocket\r\n")
				.append("Connection: Upgrade\r\n")
				.append("Sec-WebSocket-Origin: ").append(origin).append("\r\n")
				.append("Sec-WebSocket-Location: ").append(secure ? "wss" : "ws").append("://").append(ProtocolConnection.getHeaderValue("Host", p_initialTextFrame)).append("/\r\n")
				.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n")
				.append("Access-Control-Allow-Credentials: true\r\n")
				.append("Access-Control-Allow-Headers: content-type\r\n")
				.append("\r\n");
		
		return result.toString().getBytes();
	}
	
	
	public byte[] computeResponse(String p_initialTextFrame, IoSession p_session) {
		HexBinaryAdapter binaryAdapter = new HexBinaryAdapter();
		// buildResponse must have run on this same session first, because an absent attribute
		// would fail at toString.
		String key1 = p_session.getAttribute("key1").toString();	
		String key2 = p_session.getAttribute("key2").toString();

		int length = p_initialTextFrame.length();
		// The last sixteen characters are read as hex, giving the eight bytes of the third key; a
		// frame shorter than sixteen characters throws StringIndexOutOfBoundsException.
		String range = p_initialTextFrame.substring(length - 16, length);

		byte[] key = binaryAdapter.unmarshal(range);
		byte[] digest = computeChallenge(key1, key2, key);

		return ByteBuffer.allocate(digest.length).put(digest).array();
	}
	
	
	/**
	 * Computes the challenge response: the MD5 digest of both parsed keys
	 * followed by the first eight bytes of the third key.
	 */
	public static byte[] computeChallenge(String p_keyString1, String p_keyString2, byte[] p_key) {
		// p_key must hold at least eight bytes or the copy below throws
		// ArrayIndexOutOfBoundsException; the MD5 of these sixteen bytes is itself sixteen bytes.
		byte[] challenge = new byte[16];
		byte[] key1 = parseKey(p_keyString1);
		byte[] key2 = parseKey(p_keyString2);
		byte[] key3 = p_key;

		challenge[0] = key1[0];
		challenge[1] = key1[1];
		challenge[2] = key1[2];
		challenge[3] = key1[3];

		challenge[4] = key2[0];
		challenge[5] = key2[1];
		challenge[6] = key2[2];
		challenge[7] = key2[3];

		challenge[8] = key3[0];
		challenge[9] = key3[1];
		challenge[10] = key3[2];
		challenge[11] = key3[3];
		challenge[12] = key3[4];
		challenge[13] = key3[5];
		challenge[14] = key3[6];
		challenge[15] = key3[7];

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return digest.digest(challenge);
		} catch (NoSuchAlgorithmException e) {
			log.error("Could not find MD5 alogrithm for WebSocket.", e);
		}

		// Reached only when MD5 is unavailable, so callers then receive null instead of a digest.
		return null;
	}
	
	
	/**
	 * Creates a byte array from a string that represents a key.
	 */
	private static byte[] parseKey(String p_key) {
		// All digits are joined into one number and divided by the count of spaces, so for "12 34
		// 5" the result is 12345 / 2 = 6172. A key with no spaces makes the divisor zero and
		// throws ArithmeticException.
		long keyNumber = Long.parseLong(p_key.replaceAll("[^0-9]", ""));
		long keySpace = p_key.split(" ").length - 1;

		long partialKey = keyNumber / keySpace;
		byte[] result = new byte[4];
		
		// network byte order (big-endian)
		result[0] = (byte) (partialKey >> 24);
		// Each shift pair isolates one byte of the 32-bit value; 6172 (0x181C) yields 0x00, 0x00,
		// 0x18, 0x1C.
		result[1] = (byte) ((partialKey << 8) >> 24);
		result[2] = (byte) ((partialKey << 16) >> 24);
		result[3] = (byte) ((partialKey << 24) >> 24);
		
		return result;
	}
	
}
