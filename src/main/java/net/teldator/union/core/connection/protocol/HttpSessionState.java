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
	public boolean dataRead = false;
	public boolean sentFirstResponse = false;
	public int markPos = -1;
	public int markCount = 0;
	public boolean terminatorSeen = false;
	public int keyStart;
	public int keyEnd;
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
	
	public void reset() {
		parsedLength = 0;
		decoder.reset();
		headersComplete = false;
		scanPos = 0;
		contentLength = -1;
		dataRead = false;
		sentFirstResponse = false;
		markPos = -1;
		markCount = 0;
		terminatorSeen = false;
		keyEnd = 0;
		keyStart = 0;	
		payloadRead = 0;
	}
}
