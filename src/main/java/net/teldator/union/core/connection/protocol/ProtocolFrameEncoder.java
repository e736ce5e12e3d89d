/*
 * Wraps each outgoing byte array in the framing of the protocol that ProtocolDetectDecoder stored
 * in the session's HttpSessionState. XML frames end with a zero byte, draft-76 frames sit between
 * 0x00 and 0xFF, and HyBi frames get an unmasked header with a length field. Any other protocol is
 * written unframed. The message must be a byte[], and the decoder must already have created the
 * session state, or encoding throws.
 */
package net.teldator.union.core.connection.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ProtocolFrameEncoder implements ProtocolEncoder
{

	private static final byte FRAME_TERMINATOR = 0;
	private static final byte WSDRAFT_END = -1;
	/**
	 * As an unsigned byte this is 0x81: the final-fragment bit plus text opcode 1.
	 */
	private static final byte HYBI_TEXT_FIN = -127;
	
	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception
	{
		HttpSessionState state = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);
		if( state == null ) 
		{
			throw new Exception( "No NIOContext set." );
		}

		IoBuffer buffer;
		byte[] data;
		int size;
		int lengthBytes;
		
		switch( state.protocol )
		{
		case XML:
			data = (byte[]) message;
			buffer = IoBuffer.allocate( data.length + 1 );
			buffer.put(data);
			buffer.put(FRAME_TERMINATOR);
			buffer.flip();
			out.write(buffer);
			break;
		case WSDRAFT76:			
			data = (byte[]) message;
			buffer = IoBuffer.allocate( data.length + 2 );
			buffer.put( (byte) 0);
			buffer.put(data);
			buffer.put( WSDRAFT_END );
			buffer.flip();
			out.write(buffer);
			break;	
		case HYBI07:
			data = (byte[]) message;
			size = data.length;
			// Up to 125 bytes fit in the second header byte; 126 to 65535 use marker 126 plus two
			// length bytes, and larger sizes use marker 127 plus eight. For 300 bytes, lengthBytes
			// is 2 and the 304-byte buffer holds 0x81, 126, 0x01 0x2C, then the data.
			lengthBytes = size > 125 ? (size >= 65536 ? 8 : 2) : 0;
			buffer = IoBuffer.allocate( size + lengthBytes + 2 );
			buffer.put( HYBI_TEXT_FIN );
			
			if( lengthBytes == 8 )
			{
				buffer.put( (byte) 127 );
				buffer.putLong( size );
			}
			else if( lengthBytes == 2 )
			{
				buffer.put( (byte) 126 );
				buffer.putShort( (short) size );
			}
			else
			{
				buffer.put((byte) size);
			}
			
			buffer.put( data );
			
			
			buffer.flip();
			out.write(buffer);
			
			break;	
		case HYBI11:
			data = (byte[]) message;
			size = data.length;
			lengthBytes = size > 125 ? (size >= 65536 ? 8 : 2) : 0;
			buffer = IoBuffer.allocate( size + lengthBytes + 2 );
			buffer.put( HYBI_TEXT_FIN );
			
			if( lengthBytes == 8 )
			{
				buffer.put( (byte) 127 );
				buffer.putLong( size );
			}
			else if( lengthBytes == 2 )
			{
				buffer.put( (byte) 126 );
				buffer.putShort( (short) size );
			}
			else
			{
				buffer.put((byte) size);
			}
			
			buffer.put( data );
			
			
			buffer.flip();
			out.write(buffer);
			
			break;
		case HTTPPOST:
		case HTTPGET:
		case WSDRAFT76NONCE:
		case UNKNOWN:
		default:
			// The bytes are copied unchanged, with no framing added.
			data = (byte[]) message;
			buffer = IoBuffer.allocate( data.length );
			buffer.put(data);
			buffer.flip();
			out.write(buffer);
			break;
		}

	}

	@Override
	public void dispose(IoSession session) throws Exception
	{
		//no op
	}

}
