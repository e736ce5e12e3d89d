package net.teldator.union.core.connection.gateway;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;

/**
 * Per-session parse state, stored as a session attribute under contextKey.
 */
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
    public boolean handshakeDone = false;
    public boolean sentHeaders = false;
    public int markIndex = -1; // -1 means unset
    public int count = 0;

    public boolean flagged = false;
    public int offset, limit;
    public boolean rawMode;
    
    public SessionContext( Charset charset, boolean rawMode ) {
        decoder = charset.newDecoder();
        // Starts at 80 bytes and grows as data arrives.
        buffer = IoBuffer.allocate( 80 ).setAutoExpand( true );
        this.rawMode = rawMode;
    }
    public void setProtocol( ProtocolType protocol ) {
        this.protocol = protocol;
    }
    /**
     * Clears only per-request parse state. The protocol, clientOrigin, rawMode and the buffer's
     * contents are kept.
     */
    public void reset() {
        parsedLength = 0;
        decoder.reset();
        dataComplete = false;
        scanIndex = 0;
        expectedLength = -1;
        handshakeDone = false;
        sentHeaders = false;
        flagged = false;
        markIndex = -1;
        count = 0;
        offset = limit = 0;
    }
}
