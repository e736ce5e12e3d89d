package net.teldator.union.core.connection.protocol;

import java.nio.charset.Charset;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * The <b>ProtocolDetectDecoder</b> selects the appropriate decoder based on the 
 * first character from the client connection. The available protocol decoders
 * are
 * 
 * <ul>
 *	  <li>HTTP POST</li>
 *    <li>HTTP GET (WebSockets)</li>
 *    <li>XML Socket</li>
 * </ul>
 * 
 */
public class ProtocolDetectDecoder implements ProtocolDecoder
{

	private static Logger LOG = Logger.getLogger(ProtocolDetectDecoder.class);
	
	private final Charset charset = Charset.defaultCharset();
	
	private static final byte FRAME_TERMINATOR = 0;
	private static final byte WSDRAFT_END = -1;
	
	private IoBuffer POST_PREFIX;
	private IoBuffer GET_PREFIX;
	private IoBuffer XML_PREFIX;
	private IoBuffer HTTP_HEADER_END;
	
	private boolean secure;
	
	public ProtocolDetectDecoder( boolean secure ) throws Exception
	{

		IoBuffer buf;
		
		buf = IoBuffer.allocate(2).setAutoExpand(true).setAutoShrink(true);
		buf.putString("P", Charset.defaultCharset().newEncoder());
        buf.flip();
        POST_PREFIX = buf;

        buf = IoBuffer.allocate(2).setAutoExpand(true).setAutoShrink(true);
		buf.putString("G", Charset.defaultCharset().newEncoder());
        buf.flip();
        GET_PREFIX = buf;

        buf = IoBuffer.allocate(2).setAutoExpand(true).setAutoShrink(true);
		buf.putString("<", Charset.defaultCharset().newEncoder());
        buf.flip();
        XML_PREFIX = buf;
        
        buf = IoBuffer.allocate(2).setAutoExpand(true).setAutoShrink(true);
		buf.putString("\r\n\r\n", Charset.defaultCharset().newEncoder());
        buf.flip();
        HTTP_HEADER_END = buf;
        
        this.secure = secure;
        
	}
	
	@Override
	public void decode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception
	{
		HttpSessionState state = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);
		if (state == null) 
		{
			state = new HttpSessionState(charset, this.secure);
			session.setAttribute(HttpSessionState.CONTEXT_KEY, state);
		}

		if( state.protocol == ClientProtocol.UNKNOWN )
		{
			
			byte peeked = in.get(0);
			
			// Only the first byte needs interpretation to decide the appropriate
			// protocol: 'P' for HTTP POST, 'G' for HTTP GET and '<' for a
			// flash XML socket. Anything else is rejected.
			if( this.POST_PREFIX.get(0) == peeked )
			{
				state.setProtocol(ClientProtocol.HTTPPOST);
			}
			else if( this.GET_PREFIX.get(0) == peeked )
			{
				state.setProtocol(ClientProtocol.HTTPGET);
			}
			else if( this.XML_PREFIX.get(0) == peeked )
			{
				state.setProtocol(ClientProtocol.XML);
			}
			else
			{
				session.closeNow();
				throw new Exception( "Unknown protocol: "
						+ peeked );
			}
		}
		
		switch( state.protocol )
		{
		case XML:
			handleXml(session, in, out, state);	
			break;	
		case HTTPPOST:
			handleHttpPost(session, in, out, state);
			break;
		case HTTPGET:
			handleHttpGet(session, in, out, state);
			break;
		case WSDRAFT76:
			//WebSocket Draft 76
			handleWsDraft76(session, in, out, state);
			break;
		case HYBI07:
			//HyBi-07
			handleHybi(session, in, out, state);
			break;
		case HYBI11:
			//HyBi-11
			handleHybi(session, in, out, state);
			break;
		case WSDRAFT76NONCE:
			//WebSocket Draft 76, post-header
			handleWsNonce(session, in, out, state);
			break;
		case UNKNOWN:
		default:
			break;
		}
		
	}
	
	
	/**
	 * Handle the incoming data from an XML connection.
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleXml(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		int frameStart;
		int frameEnd;
		int dataStart = in.position();
		int dataEnd = in.limit();
		
		// Scan starting at dataStart for the frame terminator 0x0
		while( in.hasRemaining() )
		{
			if (in.get() == FRAME_TERMINATOR) 
			{ 
				frameEnd = in.position();	
				
				// put this portion of the xml in the append buffer
				frameStart = dataStart;
				in.limit(frameEnd);
				in.position(frameStart);
				state.buffer.put(in);
				in.limit(dataEnd);
				in.position(frameEnd);
				
				// handle the complete message
				state.buffer.flip();
				state.buffer.limit(state.buffer.limit() -  1);
				
				// decode this complete message to String form
				try {
					out.write(state.buffer.getString(state.decoder));
				} finally {
					state.buffer.clear();
				}
								
				dataStart = frameEnd;
			}
		}
		in.position( dataStart );	
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	/**
	 * Handle the incoming data from an HTTP-POST connection. 
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleHttpPost(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		int curByte;
		int frameStart;
		int frameEnd;
		int dataStart = in.position();
		int dataEnd = in.limit();
		
		
		// Scan for the sequence \r\n\r\n to signal the end of the header
		while (in.hasRemaining()) {
			curByte = in.get();
		
			if( !state.headersComplete )
			{
				// Searching for the header terminator string \r\n\r\n sequentially 
				if ( this.HTTP_HEADER_END.get( state.parsedLength ) == curByte )
				{
					state.parsedLength++;
					// We found the end of the sequence, process the header
					if (state.parsedLength == HTTP_HEADER_END.limit()) 
					{
						frameEnd = in.position();	
						
						// put this portion of the data in the append buffer
						frameStart = dataStart;
						
						// Set up the buffer to read only from the start of this frame 
						// to the end of it by setting the position and limit
						in.limit(frameEnd);
						in.position(frameStart);
						// Read the entire frame into the append buffer
						state.buffer.put(in);
						// restore the buffer to what it was before
						in.limit(dataEnd);
						in.position(frameEnd);
						
						// prepare the appended message for reading
						state.buffer.flip();
						state.buffer.limit(state.buffer.limit() -  state.parsedLength);
						
						// decode this complete message to String form
						try {
							String header = state.buffer.getString(state.decoder);
							header = header.toLowerCase();
							int start = header.indexOf("content-length");
							String contentLength = "";
							
							if( start != -1 )
							{
								int end = header.indexOf("\r\n", start);
								
								if( end == -1 )
									end = header.length();
								
								contentLength = header.substring( start + "content-length".length() + 1,
																end).trim();
							}
							
							state.contentLength = Integer.parseInt( contentLength );
														
							if( state.origin == null )
							{
								start = header.indexOf("origin");
								String origin = "";
								
								if( start != -1 )
								{
									int end = header.indexOf("\r\n", start);
									
									if( end == -1 )
										end = header.length();
									
									origin = header.substring( start + "origin".length() + 1,
																	end).trim();
								}
								
								state.origin = origin;
							}
							
						} finally {
							state.buffer.clear();
						}
										
						dataStart = frameEnd;
						state.parsedLength = 0;
						state.headersComplete = true;
						
						// a request without a body is complete with its header
						if( state.contentLength == 0 )
						{
							out.write("");
							state.reset();
						}
					}
				}
				else
				{
					// reset this so the next frame will start over
					in.position( Math.max(0, in.position() - state.parsedLength) );
					state.parsedLength = 0;
				}
			}
			else
			{
				if( ++state.scanPos == state.contentLength )
				{
					// we have the full message
						frameEnd = in.position();	
						
						// put this portion of the data in the append buffer
						frameStart = dataStart;
						
						// Set up the buffer to read only from the start of this frame 
						// to the end of it by setting the position and limit
						in.limit(frameEnd);
						in.position(frameStart);
						// Read the entire frame into the append buffer
						state.buffer.put(in);
						// restore the buffer to what it was before
						in.limit(dataEnd);
						in.position(frameEnd);
						
						// prepare the appended message for reading
						state.buffer.flip();
						state.buffer.limit(state.buffer.limit() -  state.parsedLength);
						
						// decode this complete message to String form
						try {
							out.write(state.buffer.getString(state.decoder));
						} finally {
							state.buffer.clear();
						}
						
						// the next request on this connection starts with its header
						state.reset();
										
						dataStart = frameEnd;
				}
				else
				{
					// reset this so the next frame will start over
					in.position( Math.max(0, in.position() - state.parsedLength) );
					state.parsedLength = 0;
				}
				
			}
		}
		
		in.position( dataStart );	
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	
	/**
	 * Handle the incoming data from an HTTP-GET connection. 
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleHttpGet(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		int curByte;
		int markPos = state.parsedLength;
		int frameStart;
		int frameEnd;
		int dataStart = in.position();
		int dataEnd = in.limit();
		
		
		// Scan for the sequence \r\n\r\n to signal the end of the header
		while (in.hasRemaining()) {
			curByte = in.get();
			
			// if not complete then the sequence continues
			if ( this.HTTP_HEADER_END.get( markPos ) == curByte )
			{
				markPos++;
				// We found the end of the sequence, process the header
				if (markPos == HTTP_HEADER_END.limit()) 
				{
					frameEnd = in.position();	
					
					// put this portion of the data in the append buffer
					frameStart = dataStart;
					
					// Set up the buffer to read only from the start of this frame 
					// to the end of it by setting the position and limit
					in.limit(frameEnd);
					in.position(frameStart);
					// Read the entire frame into the append buffer
					state.buffer.put(in);
					// restore the buffer to what it was before
					in.limit(dataEnd);
					in.position(frameEnd);
					
					// prepare the appended message for reading
					state.buffer.flip();

					// decode this complete message to String form
					try {
						out.write(state.buffer.getString(state.decoder));
					} finally {
						state.buffer.clear();
					}
					
					// Any data left after the header starts with the 8-byte key,
					// which is passed on as hex once all 8 bytes are here.
					if (in.remaining() >= 8) {
						frameEnd += 8; //total length of frame plus 8 bytes
						state.buffer.put(in);
						
						state.buffer.flip();
						
						try {
							byte[] socketKey =  new byte[8];
							
							state.buffer.get( socketKey );
							
							out.write(new HexBinaryAdapter().marshal(socketKey));
						} finally {
							state.buffer.clear();
						}
					}
					
					// restart matching the header sequence
					markPos=0;
					dataStart = frameEnd;
				}
			}
			else
			{
				// reset this so the next frame will start over
				in.position( Math.max(0, in.position() - markPos) );
				markPos = 0;
			}
		}
		
		// The header may have ended mid-buffer and we will need to continue matching as we read the next chunk
		state.parsedLength = markPos;
		
		in.position( dataStart );	
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	
	/**
	 * Handle the incoming data from an HTTP-GET connection, using the draft 76
	 * version of the WebSockets protocol.
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleWsDraft76(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		int curByte;
		int frameStart;
		int frameEnd;
		int dataStart = in.position();
		int dataEnd = in.limit();
		
		
		// Scan starting at dataStart for the frame terminator 0xFF
		while (in.hasRemaining()) {
			curByte = in.get();
			
			if ( curByte == WSDRAFT_END )
			{
				frameEnd = in.position();	
				
				// put this portion of the data in the append buffer
				frameStart = dataStart;
				
				// Set up the buffer to read only from the start of this frame 
				// to the end of it by setting the position and limit
				in.limit(frameEnd);
				in.position(frameStart);
				// Read the entire frame into the append buffer
				state.buffer.put(in);
				// restore the buffer to what it was before
				in.limit(dataEnd);
				in.position(frameEnd);
				
				// handle the complete message, skipping the leading 0x00 and trailing 0xFF
				state.buffer.flip();
				state.buffer.position( state.buffer.position() +  1);
				state.buffer.limit(state.buffer.limit() -  1);
				
				// decode this complete message to String form
				try {
					out.write(state.buffer.getString(state.decoder));
				} finally {
					state.buffer.clear();
				}
								
				dataStart = frameEnd;
			}
		}
		
		in.position( dataStart );	
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	
	/**
	 * Handle the incoming data from an HTTP-GET connection, using the draft 76
	 * version of the WebSockets protocol, in the state where the header has 
	 * completed and the 8-byte key is expected.
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleWsNonce(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		// Key bytes from earlier reads are in the append buffer.
		int dataStart = in.position() - state.buffer.position();
		
		// The data starts with the 8-byte key, which is passed on as hex
		// once all 8 bytes are here.
		if (state.buffer.position() + in.remaining() >= 8) {
			state.buffer.put(in);
			
			state.buffer.flip();
			
			try {
				byte[] socketKey =  new byte[8];
				
				state.buffer.get( socketKey );
				
				out.write(new HexBinaryAdapter().marshal(socketKey));
			} finally {
				state.buffer.clear();
			}
			
			in.position(dataStart+8);	
		}
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	/**
	 * Handle the incoming data from an HTTP-GET connection, using the HyBi-07
	 * or HyBi-11 version of the WebSockets protocol.
	 * 
	 * @param session
	 * @param in
	 * @param out
	 * @param state
	 * @throws Exception
	 */
	private void handleHybi(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out, HttpSessionState state) throws Exception
	{
		int curByte;
		int frameStart;
		int frameEnd;
		int dataStart = in.position();
		int dataEnd = in.limit();
		
		
		// Byte 1: the leftmost bit is 1 if this is the final fragment, the low 4 bits hold the opcode
		// Byte 2: leftmost bit is the mask flag, next 7 hold the length
		// if the length is 126, the next 2 bytes hold the length, if 127 the next 8
		// then if the mask flag is on it is followed by a 4b key
		// remainder of message is payload of that length, if masked the key must
		// be applied serially to the bytes

		while (in.hasRemaining()) {
			curByte = in.get();
			state.frameBytesRead++;
			
			if( state.opcodeRead == false )
			{
				state.finalFragment = (curByte & 0x80) != 0; // final fragment flag

				int type = curByte & 0x0F;

				// opcode 8 closes the connection
				switch (type) {
				case 8:
						session.closeNow();
						return;
				default:
					state.opcodeRead = true;	
				}
				
				continue;
			}

			if( state.contentLength == -1 )
			{
				if( state.lengthBytes == -1 )
				{
					state.masked = (curByte & 0x80) != 0;
					
					int length = curByte & 0x7F;

					if( length <= 125 )
					{
						state.lengthBytes = 0; // 0b
						state.contentLength = length;
					}
					else
					{
						state.lengthBytes = length == 126 ? 2 : 8; // 2b, or 8b for 127
					}					
				}
				else
				{
					state.lengthBytesRead++;
					
					if( state.lengthBytesRead == state.lengthBytes )
					{
						in.position( in.position() - state.lengthBytes );
						
						state.contentLength = state.lengthBytes == 2 ? in.getShort() & 0xFFFF : (int) in.getLong();
					}
				}
				
				// an unmasked frame without payload ends with its length
				if( state.contentLength != 0 || state.masked )
					continue;
			}
			
			
			// skip the 4-byte masking key; it is read again once the frame is complete
			if( state.masked && state.frameBytesRead < 2 + state.lengthBytes + 4 ) {
				continue;
			}
			
			// the header's last byte is no payload
			if( state.frameBytesRead > 2 + state.lengthBytes + (state.masked ? 4 : 0) )
				state.payloadRead++;
			
			if( state.payloadRead == state.contentLength )
			{
				frameEnd = in.position();	
				
				// put this portion of the data in the append buffer
				frameStart = dataStart;
				
				// Set up the buffer to read only from the start of this frame 
				// to the end of it by setting the position and limit
				in.limit(frameEnd);
				in.position(frameStart);
				// Read the entire frame into the append buffer
				state.buffer.put(in);
				// restore the buffer to what it was before
				in.limit(dataEnd);
				in.position(frameEnd);
				
				// handle the complete message
				state.buffer.flip();
				
				byte[] mask = null;
				
				state.buffer.position( 2 + state.lengthBytes );
				if( state.masked )
				{
					mask =  new byte[4];
					state.buffer.get( mask );
				}
				
				byte[] data = new byte[state.contentLength];
				state.buffer.get( data );
				
				if( state.masked )
				{
					for( int i = 0; i < data.length; i++ )
					{
						data[i] = (byte) (data[i] ^ mask[i % 4]);
					}
				}

				try {
					out.write(new String(data));
				} finally {
					state.buffer.clear();
				}
				
				state.reset();
								
				dataStart = frameEnd;
				
			} else {
				
				boolean endFrame = false;
				
				while (in.hasRemaining() && endFrame == false) {
					curByte = in.get();
					state.payloadRead++;
					state.frameBytesRead++;
				
					if( state.payloadRead == state.contentLength )
					{
						frameEnd = in.position();	
						
						// put this portion of the data in the append buffer
						frameStart = dataStart;
						
						// Set up the buffer to read only from the start of this frame 
						// to the end of it by setting the position and limit
						in.limit(frameEnd);
						in.position(frameStart);
						// Read the entire frame into the append buffer
						state.buffer.put(in);
						// restore the buffer to what it was before
						in.limit(dataEnd);
						in.position(frameEnd);
						
						// handle the complete message
						state.buffer.flip();
						
						byte[] mask = null;
						
						state.buffer.position( 2 + state.lengthBytes );
						if( state.masked )
						{
							mask =  new byte[4];
							state.buffer.get( mask );
						}
						
						byte[] data = new byte[state.contentLength];
						state.buffer.get( data );
						
						if( state.masked )
						{
							for( int i = 0; i < data.length; i++ )
							{
								data[i] = (byte) (data[i] ^ mask[i % 4]);
							}
						}

						try {
							out.write(new String(data));
						} finally {
							state.buffer.clear();
						}
						
						state.reset();
										
						dataStart = frameEnd;
						
						endFrame = true;
					}
				}
				
			}
		}
		
		in.position( dataStart );	
		
		// now put the rest of the data in the append buffer
		state.buffer.put(in);
	}
	
	
	
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception
	{
		// no op
	}

	@Override
	public void dispose(IoSession session) throws Exception
	{
		HttpSessionState state = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);
		if( state != null ) {
			session.removeAttribute(HttpSessionState.CONTEXT_KEY); 
		}
	}

}
