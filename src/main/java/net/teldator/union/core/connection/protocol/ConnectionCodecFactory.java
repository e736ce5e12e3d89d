/*
 * Builds the MINA codec pair for incoming connections once, in the constructor: a
 * ProtocolDetectDecoder told whether the listener is secure, and a ProtocolFrameEncoder. Both
 * getters ignore the session and hand every session those same two instances.
 */
package net.teldator.union.core.connection.protocol;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ConnectionCodecFactory implements ProtocolCodecFactory {
	private ProtocolDecoder decoder;
	private ProtocolEncoder encoder;
	
	public ConnectionCodecFactory(boolean secure) throws Exception {		
		decoder = new ProtocolDetectDecoder(secure);
		encoder = new ProtocolFrameEncoder();
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}
	
}
