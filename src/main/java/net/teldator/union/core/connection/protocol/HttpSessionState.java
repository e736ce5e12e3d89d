/*
 * Holds per-connection parsing state, stored on the IoSession under CONTEXT_KEY, where
 * ProtocolConnection and HttpClientIO read the detected protocol and origin. protocol starts as
 * UNKNOWN, and the buffer starts at 80 bytes and grows or shrinks as needed.
 */
package net.teldator.union.core.connection.protocol;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;

public class HttpSessionState {

	/**
	 * The key used to get the HttpSessionState from an IoSession
	 */
	public static final AttributeKey CONTEXT_KEY
	     = new AttributeKey(HttpSessionState.class, "context");

	private static Logger logger = Logger.getLogger(HttpSessionState.class);
	public final CharsetDecoder decoder;
	public final IoBuffer buffer;
	public int parsedLength = 0;
	public ClientProtocol protocol = ClientProtocol.UNKNOWN;
	public boolean headersComplete;
	public String origin;
	public int contentLength = -1;
	public int scanPos;
	public boolean opcodeRead = false;
	public boolean finalFragment = false;
	public int lengthBytes = -1;
	public int lengthBytesRead = 0;
	public boolean masked = false;
	public int keyStart;
	public int frameBytesRead;
	public int payloadRead;
	public boolean secure;
	
	public HttpSessionState(Charset charset, boolean secure) {
		this.decoder = charset.newDecoder();
		this.buffer = IoBuffer.allocate(80).setAutoExpand(true).setAutoShrink(true);		
		this.secure = secure;
	}
	
	public void setProtocol(ClientProtocol protocol) {
		this.protocol = protocol;
	}	
	
	/**
	 * Clears per-message progress so the next message parses from the start; protocol, origin,
	 * secure and the buffer object are kept, along with the decoder's charset.
	 */
	public void reset() {
		parsedLength = 0;
		decoder.reset();
		headersComplete = false;
		scanPos = 0;
		contentLength = -1;
		opcodeRead = false;
		finalFragment = false;
		lengthBytes = -1;
		lengthBytesRead = 0;
		masked = false;
		frameBytesRead = 0;
		keyStart = 0;	
		payloadRead = 0;
	}
}
