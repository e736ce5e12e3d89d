/*
 * Holds one gateway session's decoding and framing state, stored on the IoSession under contextKey
 * and read by ClientConnection and the IO classes. protocol starts as UNKNOWN and changes as
 * requests are recognised. The counters track progress through a partly received request or
 * WebSocket frame, and reset clears them between requests.
 */
package net.teldator.union.core.connection.gateway;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;

public class SessionContext {
    public static final AttributeKey contextKey = new AttributeKey( SessionContext.class, "context" );
    private static Logger logger = Logger.getLogger( SessionContext.class );
    public final CharsetDecoder decoder;
    public final IoBuffer buffer;
    public int parsedLength = 0;
    public ProtocolType protocol = ProtocolType.UNKNOWN;
    public boolean dataComplete;
    public String clientOrigin;
    
    public int expectedLength = -1; // -1 means unset
    public int scanIndex;
    public boolean opcodeRead = false;
    public boolean finalFragment = false;
    public int lengthBytes = -1; // -1 means unset
    public int lengthBytesRead = 0;

    public boolean masked = false;
    public int payloadRead, frameBytesRead;
    public boolean secure;
    
    public SessionContext( Charset charset, boolean secure ) {
        decoder = charset.newDecoder();
        // Starts at 80 bytes and grows as input arrives.
        buffer = IoBuffer.allocate( 80 ).setAutoExpand( true );
        this.secure = secure;
    }
    public void setProtocol( ProtocolType protocol ) {
        this.protocol = protocol;
    }
    /**
     * Clears only per-request parse state. The protocol, clientOrigin, secure and the buffer's
     * contents are kept.
     */
    public void reset() {
        parsedLength = 0;
        decoder.reset();
        dataComplete = false;
        scanIndex = 0;
        expectedLength = -1;
        opcodeRead = false;
        finalFragment = false;
        masked = false;
        lengthBytes = -1;
        lengthBytesRead = 0;
        payloadRead = frameBytesRead = 0;
    }
}
