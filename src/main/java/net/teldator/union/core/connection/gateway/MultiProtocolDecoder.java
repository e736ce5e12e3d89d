/*
 * Splits the raw byte stream of a MINA session into string messages, using a wire format chosen
 * per session. The formats are zero-terminated XML, HTTP POST bodies sized by content-length, HTTP
 * GET header blocks with an optional trailing 8-byte key, 0xFF-terminated draft-76 WebSocket
 * frames, a standalone 8-byte key, and hybi WebSocket frames. Per-connection parsing state lives
 * in a SessionContext stored as a session attribute, so one decoder can serve many sessions. Most
 * format methods scan the new bytes, copy each complete message into ctx.buffer, emit it with
 * out.write, clear the buffer, and append any incomplete tail to ctx.buffer for the next decode
 * call. The shared copy step narrows in's limit to the message end, because IoBuffer.put(IoBuffer)
 * copies every remaining byte of its source.
 */
package net.teldator.union.core.connection.gateway;

import java.nio.charset.Charset;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MultiProtocolDecoder implements ProtocolDecoder {

    private static Logger logger = Logger
                    .getLogger(MultiProtocolDecoder.class);

    /**
     * Platform default charset, handed to each new SessionContext; strings are built with
     * ctx.decoder, not with this field directly.
     */
    private final Charset charset;

    /**
     * Encoded once in the platform default charset. Only the first byte of the three protocol
     * markers is compared, and headerEndMarker holds the four bytes CR LF CR LF, so its limit() is
     * 4. All are read by absolute index only, so their positions stay fixed while sessions share
     * them.
     */
    private IoBuffer postMarker, getMarker, xmlMarker, headerEndMarker;

    /**
     * Passed to every SessionContext this decoder creates.
     */
    private boolean secure;

    public MultiProtocolDecoder(boolean secure) throws Exception {
            this.charset = Charset.defaultCharset();
            // Each marker is written, then flipped so position is 0 and limit is the encoded
            // length, which is what get(0) and limit() rely on.
            IoBuffer buf = IoBuffer.allocate(2).setAutoExpand(true);
            buf.putString("P", Charset.defaultCharset().newEncoder());
            buf.flip();
            this.postMarker = buf;
            buf = IoBuffer.allocate(2).setAutoExpand(true);
            buf.putString("G", Charset.defaultCharset().newEncoder());
            buf.flip();
            this.getMarker = buf;
            buf = IoBuffer.allocate(2).setAutoExpand(true);
            buf.putString("<", Charset.defaultCharset().newEncoder());
            buf.flip();
            this.xmlMarker = buf;
            buf = IoBuffer.allocate(2).setAutoExpand(true);
            buf.putString("\r\n\r\n", Charset.defaultCharset().newEncoder());
            buf.flip();
            this.headerEndMarker = buf;
            this.secure = secure;
    }

    public void decode(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out) throws Exception {
            // The context is created lazily on a session's first decode and detached again in
            // dispose.
            SessionContext ctx = (SessionContext) session
                            .getAttribute(SessionContext.contextKey);
            if (ctx == null) {
                    ctx = new SessionContext(charset, secure);
                    session.setAttribute(SessionContext.contextKey, ctx);
            }

            // Detection only runs while ctx.protocol is UNKNOWN. in.get(0) reads absolute index 0,
            // not the current position, so at least one byte must be present; for example a first
            // byte 'G' selects HTTPGET, and any byte other than 'P', 'G' or '<' ends decoding with
            // an exception.
            if (ctx.protocol == ProtocolType.UNKNOWN) {
                    byte b = in.get(0);
                    if (postMarker.get(0) == b) {
                            ctx.setProtocol(ProtocolType.HTTPPOST);
                    } else if (getMarker.get(0) == b) {
                            ctx.setProtocol(ProtocolType.HTTPGET);
                    } else if (xmlMarker.get(0) == b) {
                            ctx.setProtocol(ProtocolType.XML);
                    } else {
                            throw new Exception("Unknown protocol.");
                    }
            }

            // The first byte can only pick XML, HTTPPOST or HTTPGET; the WebSocket cases apply
            // once ctx.protocol holds one of those values, and both hybi variants share one frame
            // parser.
            switch (ctx.protocol) {
            case XML:
                    decodeXml(session, in, out, ctx);
                    break;
            case HTTPPOST:
                    decodeHttpPost(session, in, out, ctx);
                    break;
            case HTTPGET:
                    decodeHttpGet(session, in, out, ctx);
                    break;
            case WSDRAFT76:
                    decodeWsDraft76(session, in, out, ctx);
                    break;
            case HYBI07:
                    decodeHybi(session, in, out, ctx);
                    break;
            case HYBI11:
                    decodeHybi(session, in, out, ctx);
                    break;
            case WSDRAFT76NONCE:
                    decodeWsDraft76Nonce(session, in, out, ctx);
                    break;
            }
    }

    /**
     * Treats each zero byte as the end of one XML message. Example: bytes "<a/>\0<b" emit "<a/>"
     * and leave "<b" in ctx.buffer, so a later read of "/>\0" completes "<b/>" from the buffered
     * start.
     */
    private void decodeXml(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx) throws Exception {
            // startPos marks the first byte not yet copied out; it moves past each terminator.
            int startPos = in.position();
            int oldLimit = in.limit();
            while (in.hasRemaining()) {
                    if (in.get() == 0) {
                            int newLimit = in.position();

                            // Temporarily set limit for transfer
                            in.limit(newLimit);
                            in.position(startPos);

                            // Appends to the tail the previous call left in ctx.buffer, so a
                            // message split over reads is joined here.
                            ctx.buffer.put(in);

                            // Restore real limit
                            in.limit(oldLimit);
                            in.position(newLimit);

                            // Flipping makes the joined message run from 0 to the copied length
                            // before it is read.
                            ctx.buffer.flip();

                            // Drops the zero terminator, which is the last copied byte.
                            ctx.buffer.limit(ctx.buffer.limit() - 1);
                            try {
                                    // Transfer the message from the input buffer to the output
                                    // buffer
                                    out.write(ctx.buffer.getString(ctx.decoder));
                            } finally {
                                    // Clearing in finally keeps a failed decode or write from
                                    // leaking bytes into the next message.
                                    ctx.buffer.clear();
                            }

                            startPos = newLimit;
                    }
            }

            // Transfer remainder of buffer
            in.position(startPos);
            // Bytes after the last terminator wait in ctx.buffer; this put consumes every
            // remaining byte of in.
            ctx.buffer.put(in);
    }

    /**
     * Works in two phases tracked by ctx.dataComplete: first it matches CR LF CR LF byte by byte,
     * keeping the match count in ctx.parsedLength across reads, then it counts ctx.expectedLength
     * body bytes in ctx.scanIndex. Only the body is written to out; the header text is parsed for
     * content-length and origin and then discarded. Example: "...Content-Length: 2\r\n\r\nhi" sets
     * expectedLength to 2, and the second body byte triggers writeHttpBody, which emits "hi".
     */
    private void decodeHttpPost(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx) throws Exception {
            int startPos = in.position();
            int oldLimit = in.limit();

            while (in.hasRemaining()) {
                    byte b = in.get();
                    if (!ctx.dataComplete) {
                            // Still processing HTTP POST headers

                            if (headerEndMarker.get(ctx.parsedLength) == b) {
                                    // We have an end of headers delimiter
                                    if (++ctx.parsedLength == headerEndMarker.limit()) {
                                            // We've got all the end of headers delimiter
                                            startPos = parseHttpHeader(in, ctx, startPos,
                                                            oldLimit);
                                            // A request without a body is complete with its header
                                            if (ctx.expectedLength == 0) {
                                                    // startPos now points just past the headers, so
                                                    // writeHttpBody copies zero bytes and emits an empty
                                                    // string.
                                                    startPos = writeHttpBody(session, out, in, ctx,
                                                                    startPos, oldLimit);
                                            }
                                    }
                            } else {
                                    // The byte broke the sequence, start over
                                    in.position(Math.max(0, in.position() - ctx.parsedLength));
                                    // With the step back above, the next comparison starts one
                                    // byte after the partial match began; for "\r\nX" the position
                                    // returns to the \n.
                                    ctx.parsedLength = 0;
                            }
                    } else {
                            // We're already parsed the header and are writing body

                            if (++ctx.scanIndex == ctx.expectedLength) {
                                    // If we've reached the end of the packet, then end this
                                    // frame
                                    startPos = writeHttpBody(session, out, in, ctx, startPos,
                                                    oldLimit);
                            } else {
                                    // This byte wasn't a flag, just skip it
                                    in.position(Math.max(0, in.position() - ctx.parsedLength));
                                    ctx.parsedLength = 0;
                            }
                    }

            }

            // Everything from startPos on, whether a partial header or a partial body, is appended
            // to ctx.buffer for the next call.
            in.position(startPos);
            ctx.buffer.put(in);
    }

    /**
     * Joins buffered header bytes with this read's bytes up to the delimiter, drops the delimiter,
     * and lowercases the text before looking up headers, so the stored origin is lowercase too.
     * Returns the position after the delimiter, where the body begins, and zeroes parsedLength so
     * the body phase starts with no match count.
     */
    private int parseHttpHeader(IoBuffer in, SessionContext ctx, int startPos,
                    int oldLimit) throws Exception {
            int newLimit = in.position();

            // Temporarily set limit for transfer
            in.limit(newLimit);
            in.position(startPos);

            // Copy message to send buffer for transfer
            ctx.buffer.put(in);
            ctx.buffer.flip();

            // Restore real limit
            in.limit(oldLimit);
            in.position(newLimit);

            // Drop the end of headers delimiter
            ctx.buffer.limit(ctx.buffer.limit() - ctx.parsedLength);

            try {

                    String headers = ctx.buffer.getString(ctx.decoder)
                                    .toLowerCase();
                    String contentLengthStr = findHeaderValue(headers, "content-length");
                    // findHeaderValue gives an empty string when content-length is absent, which
                    // Integer.parseInt rejects with NumberFormatException, and that exception
                    // leaves decode.
                    ctx.expectedLength = Integer.parseInt(contentLengthStr);
                    // The origin is taken only from the first request on a session, because
                    // findHeaderValue never returns null.
                    if (ctx.clientOrigin == null) {
                            ctx.clientOrigin = findHeaderValue(headers, "origin");
                    }
            } finally {
                    ctx.buffer.clear();
            }
            ctx.parsedLength = 0;
            // Switches the scan loop in decodeHttpPost to counting body bytes.
            ctx.dataComplete = true;

            return newLimit;
    }

    /**
     * Finds the first occurrence of name in the lowercased header text and returns what lies
     * between the character after it and the end of that line, trimmed. Example: in
     * "content-length: 42\r\n" the substring starts after the colon, and " 42" trims to "42"; a
     * missing name gives an empty string.
     */
    private String findHeaderValue(String headers, String name) {
            String value = "";
            int start = headers.indexOf(name);
            if (start != -1) {
                    int end = headers.indexOf("\r\n", start);
                    if (end == -1) {
                            end = headers.length();
                    }
                    value = headers.substring(start + name.length() + 1, end).trim();
            }
            return value;
    }

    /**
     * Copies from startPos to the current position into ctx.buffer, behind any body bytes buffered
     * by earlier reads, and emits them as one string. Returns the current position as the caller's
     * new startPos, so the emitted bytes are not buffered again.
     */
    private int writeHttpBody(IoSession session, ProtocolDecoderOutput out,
                    IoBuffer in, SessionContext ctx, int startPos, int oldLimit)
                    throws Exception {
            int newLimit = in.position();

            // Temporarily set limit for transfer
            in.limit(newLimit);
            in.position(startPos);

            // Copy message to send buffer for transfer
            ctx.buffer.put(in);
            ctx.buffer.flip();

            // Restore real limit
            in.limit(oldLimit);
            in.position(newLimit);

            // parsedLength is already zero whenever a body is written, so nothing is trimmed here.
            ctx.buffer.limit(ctx.buffer.limit() - ctx.parsedLength);

            try {
                    out.write(ctx.buffer.getString(ctx.decoder));
            } finally {
                    ctx.buffer.clear();
            }

            // The next request on this connection starts with its header
            ctx.reset();

            return newLimit;
    }

    /**
     * Emits each header block through CR LF CR LF as one string, delimiter included, and, once at
     * least 8 more bytes have arrived, emits those 8 as a hex string. Here startPos counts matched
     * delimiter bytes and is saved in ctx.parsedLength between calls, while matchIndex marks the
     * first byte not yet emitted.
     */
    private void decodeHttpGet(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx) throws Exception {

            int startPos = ctx.parsedLength;
            int matchIndex = in.position();
            int oldLimit = in.limit();
            while (in.hasRemaining()) {
                    byte b = in.get();
                    if (headerEndMarker.get(startPos) == b) {
                            // This byte matched
                            if (++startPos == headerEndMarker.limit()) {
                                    // All bytes matched
                                    int newLimit = in.position();

                                    // Temporarily set limit for transfer
                                    in.limit(newLimit);
                                    in.position(matchIndex);

                                    // Copy message to send buffer for transfer
                                    ctx.buffer.put(in);
                                    ctx.buffer.flip();

                                    // Restore real limit
                                    in.limit(oldLimit);
                                    in.position(newLimit);

                                    String header = null;
                                    try {
                                            header = ctx.buffer.getString(ctx.decoder);
                                    } finally {
                                            ctx.buffer.clear();
                                    }

                                    try {
                                            out.write(header);
                                    } finally {
                                            ctx.buffer.clear();
                                    }

                                    // The 8 key bytes following the headers are passed on as hex
                                    // once all 8 are here
                                    if (in.remaining() >= 8) {
                                            newLimit += 8;
                                            // This put takes every remaining byte and empties in,
                                            // which ends the scan loop; matchIndex is then moved
                                            // past the key, so the final reposition returns any
                                            // later bytes to ctx.buffer.
                                            ctx.buffer.put(in);
                                            ctx.buffer.flip();

                                            try {
                                                    byte[] key = new byte[8];
                                                    ctx.buffer.get(key);
                                                    // HexBinaryAdapter.marshal writes two uppercase hex
                                                    // digits per byte, so the key becomes a 16-character
                                                    // string.
                                                    out.write(new HexBinaryAdapter().marshal(key));
                                            } finally {
                                                    ctx.buffer.clear();
                                            }
                                    }

                                    // With fewer than 8 bytes after the headers, matchIndex stays
                                    // at the header end and the partial key is buffered by the
                                    // final put, as decodeWsDraft76Nonce expects.
                                    matchIndex = newLimit;
                                    startPos = 0;
                            }
                    } else {
                            // The byte broke the sequence, start over
                            in.position(Math.max(0, in.position() - startPos));
                            // The step back makes the next comparison start one byte after the
                            // partial match began.
                            startPos = 0;
                    }
            }

            in.position(matchIndex);
            ctx.buffer.put(in);
            // A delimiter cut off by the end of this read resumes its match count on the next
            // call.
            ctx.parsedLength = startPos;
    }

    /**
     * Treats each 0xFF byte, which the signed get returns as -1, as the end of a frame, and emits
     * the bytes between the frame's first byte and that terminator. Example: an opening byte, then
     * 'h', 'i' and 0xFF, emits "hi".
     */
    private void decodeWsDraft76(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx) throws Exception {
            int startPos = in.position();
            int oldLimit = in.limit();
            while (in.hasRemaining()) {
                    if (in.get() == -1) {
                            int newLimit = in.position();

                            // Temporarily set limit for transfer
                            in.limit(newLimit);
                            in.position(startPos);

                            ctx.buffer.put(in);

                            // Restore real limit
                            in.limit(oldLimit);
                            in.position(newLimit);

                            ctx.buffer.flip();

                            // Skipping one byte at the front and one at the back removes the
                            // frame's opening byte and its 0xFF terminator.
                            ctx.buffer.position(ctx.buffer.position() + 1);
                            ctx.buffer.limit(ctx.buffer.limit() - 1);

                            try {
                                    // Transfer the message from the input buffer to the output
                                    // buffer
                                    out.write(ctx.buffer.getString(ctx.decoder));
                            } finally {
                                    ctx.buffer.clear();
                            }

                            // The next frame starts right after this terminator.
                            startPos = newLimit;
                    }
            }

            // Transfer remainder of buffer
            in.position(startPos);
            ctx.buffer.put(in);
    }

    /**
     * Emits the first 8 bytes of the stream as a hex string, joining bytes buffered by earlier
     * reads with new ones. startPos is where the key would start if the buffered bytes were still
     * in in, so it can be negative. Example: with 3 bytes buffered and 10 remaining from position
     * 0, startPos is -3, the key takes 3 old and 5 new bytes, and in moves to 5, so its last 5
     * bytes are buffered afterwards.
     */
    private void decodeWsDraft76Nonce(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx)
                    throws Exception {
            // Key bytes from earlier reads are in the buffer
            int startPos = in.position() - ctx.buffer.position();
            // Below 8 bytes in total, nothing is emitted and the new bytes join the buffered ones.
            if (ctx.buffer.position() + in.remaining() >= 8) {

                    ctx.buffer.put(in);
                    ctx.buffer.flip();

                    try {
                            byte[] key = new byte[8];
                            ctx.buffer.get(key);
                            out.write(new HexBinaryAdapter().marshal(key));
                    } finally {
                            ctx.buffer.clear();
                    }

                    in.position(startPos + 8);
            }

            // Transfer remainder of buffer
            ctx.buffer.put(in);
    }

    /**
     * Parses hybi WebSocket frames one byte at a time, keeping its progress in ctx so that a frame
     * can span reads. opcodeRead marks that the first byte was seen, expectedLength of -1 means
     * the length is still unknown, and frameBytesRead counts every frame byte, covering header,
     * mask and payload. The payload follows 2 + lengthBytes header bytes, plus 4 mask bytes when
     * masked. Example: a masked frame 81 85, then four mask bytes and five payload bytes, has
     * lengthBytes 0, so bytes 7 to 11 are payload and the fifth payload byte triggers
     * writeHybiFrame.
     */
    private void decodeHybi(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx) throws Exception {
            int startPos = in.position();
            int oldLimit = in.limit();
            byte b;
            while (in.hasRemaining()) {

                    b = in.get();
                    ctx.frameBytesRead++;

                    if (ctx.opcodeRead == false) {
                            // We're expecting the first frame byte

                            ctx.finalFragment = (b & (byte) 0x80) != 0;
                            // Only the FIN bit is stored; the opcode bits of this byte are not
                            // inspected.
                            ctx.opcodeRead = true;
                    } else if (ctx.expectedLength == -1) {
                            // We're waiting on the length

                            if (ctx.lengthBytes == -1) {
                                    // Beginning of length section, store the mask and length,
                                    // determine if we have a long or short length
                                    ctx.masked = (b & (byte) 0x80) != 0;
                                    // The low 7 bits range from 0 to 127, so the byte cast never
                                    // goes negative.
                                    byte givenLength = (byte) (b & (byte) 0x7F);
                                    if (givenLength <= 125) {
                                            // Short length
                                            ctx.lengthBytes = 0;
                                            ctx.expectedLength = givenLength;
                                    } else {
                                            // Long length: 2 bytes for 126, 8 bytes for 127
                                            ctx.lengthBytes = givenLength == 126 ? 2 : 8;
                                    }
                            } else {
                                    ctx.lengthBytesRead++;
                                    if (ctx.lengthBytesRead == ctx.lengthBytes) {
                                            // We're finished reading the length bytes
                                            in.position(in.position() - ctx.lengthBytes);
                                            // Steps back over the length bytes just counted and
                                            // rereads them as one big-endian value, IoBuffer's
                                            // default order; an 8-byte length is narrowed to int.
                                            // Example: 126 followed by 01 00 gives 256.
                                            ctx.expectedLength = ctx.lengthBytes == 2 ? in.getUnsignedShort() : (int) in.getLong();
                                    }

                                    // Otherwise we're counting off bytes
                            }

                            // An unmasked frame without payload ends with its length
                            if (ctx.expectedLength == 0 && !ctx.masked) {
                                    // For this zero-length unmasked frame, writeHybiFrame emits an
                                    // empty string.
                                    startPos = writeHybiFrame(session, in, out, ctx, startPos, oldLimit);
                            }

                    } else {
                            // A masked frame without payload ends with its mask
                            if (ctx.expectedLength == 0 && ctx.frameBytesRead == 2 + ctx.lengthBytes + 4) {
                                    // With lengthBytes 0, a frameBytesRead of 6 means the two
                                    // header bytes and all four mask bytes have arrived.
                                    startPos = writeHybiFrame(session, in, out, ctx, startPos, oldLimit);
                            }
                            // Skip the mask bytes, they are read when the frame is written
                            else if (!ctx.masked || ctx.frameBytesRead > 2 + ctx.lengthBytes + 4) {

                                    // We're writing to the output
                                    ctx.payloadRead++;

                                    // Check to see if we're finished writing this frame
                                    if (ctx.payloadRead == ctx.expectedLength) {
                                            // If we've reached the end of the packet, then end
                                            // this
                                            // frame
                                            startPos = writeHybiFrame(session, in, out, ctx, startPos,
                                                            oldLimit);
                                    } else {
                                            // The packet isn't complete yet, keep processing the packet
                                            boolean done = false;

                                            // Reads the rest of the available payload in a tight
                                            // loop, keeping payloadRead and frameBytesRead in
                                            // step, and stops at the frame end so the outer loop
                                            // can begin the next frame.
                                            while (in.hasRemaining() && !done) {
                                                    b = in.get();
                                                    ctx.payloadRead++;
                                                    ctx.frameBytesRead++;

                                                    if (ctx.payloadRead == ctx.expectedLength) {
                                                            // If we've reached the end of the
                                                            // packet,
                                                            // then end this frame
                                                            startPos = writeHybiFrame(session, in, out, ctx,
                                                                            startPos, oldLimit);
                                                            done = true;
                                                    }
                                            }
                                    }
                            }
                    }
            }

            // Transfer remainder of buffer
            in.position(startPos);
            // A partial frame waits in ctx.buffer from its first byte on, which is the layout
            // writeHybiFrame relies on when it reads fixed offsets.
            ctx.buffer.put(in);
    }

    /**
     * Rebuilds the whole frame in ctx.buffer by joining bytes buffered by earlier reads with this
     * read's bytes up to the current position, then reads the mask and payload at their offsets
     * from the frame start. Returns the current position as the caller's new startPos.
     */
    private int writeHybiFrame(IoSession session, IoBuffer in,
                    ProtocolDecoderOutput out, SessionContext ctx, int startPos,
                    int oldLimit) throws Exception {
            // Shortened code, decodes the packet ending at
            // the position of the in buffer back to the
            // last position we decoded. Also outputs the
            // decoded packet.

            int newLimit = in.position();

            // Temporarily set limit for transfer
            in.limit(newLimit);
            in.position(startPos);

            // Copy message to send buffer for transfer
            ctx.buffer.put(in);
            ctx.buffer.flip();

            // Restore real limit
            in.limit(oldLimit);
            in.position(newLimit);

            byte[] mask = null;
            // The payload, or its mask, follows the length
            ctx.buffer.position(2 + ctx.lengthBytes);
            if (ctx.masked) {
                    // There's a mask to process so we need to do that
                    mask = new byte[4];
                    ctx.buffer.get(mask);
            }

            // Now get the data and unmask it if we need to
            byte[] data = new byte[ctx.expectedLength];
            // The payload is exactly expectedLength bytes, directly after the header and the
            // optional mask.
            ctx.buffer.get(data);

            if (ctx.masked) {
                    for (int i = 0; i < data.length; ++i) {
                            // Each byte is XORed with the mask byte at its index modulo 4; for
                            // example, payload byte 5 uses mask[1].
                            data[i] ^= mask[i % 4];
                    }
            }

            try {
                    // new String(byte[]) decodes with the platform default charset, not with
                    // ctx.decoder.
                    out.write(new String(data));
            } finally {
                    ctx.buffer.clear();
            }

            ctx.reset();

            return newLimit;
    }

    /**
     * Detaching the context drops the session's buffered bytes and parse state from the session.
     */
    public void dispose(IoSession session) throws Exception {
            SessionContext ctx = (SessionContext) session
                            .getAttribute(SessionContext.contextKey);
            if (ctx != null) {
                    session.removeAttribute(SessionContext.contextKey);
            }
    }

    /**
     * Bytes still held in ctx.buffer when the session ends are not emitted.
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out)
                    throws Exception {
    }
}
