/*
 * Carries UPC messages to and from an HTTP long-polling client, using one short-lived IoSession
 * per request. Outgoing messages go into the active one of two lists. flush writes that list as a
 * single HTTP response to the attached poll session; swapQueues then makes the other list active
 * and clears it, keeping the batch just sent so a repeated poll id can get it again. handleRequest
 * dispatches on the mode parameter: "d" opens the client and builds the acknowledgement reply, "c"
 * attaches a poll, and "s" acknowledges a send and feeds its messages to the client. One
 * ReentrantLock guards the lists and the session, and init must run first because it creates both
 * lists.
 */
package net.teldator.union.core.connection.gateway;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.AbstractClientIO;
import net.teldator.union.core.Kernel;
import net.teldator.union.core.connection.ClientIO;
import net.teldator.union.core.context.ClientIOContext;
import net.teldator.union.core.context.Context;
import net.teldator.union.core.messaging.MessageDispatcher;
import net.teldator.union.core.upc.InvalidUPCException;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCParser;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class HttpClientIO extends AbstractClientIO implements ClientIO {
    private static Logger logger = Logger.getLogger( HttpClientIO.class );
    private static MessageDispatcher clientRegistry = Kernel.getInstance().getServer().getMessageDispatcher();
    
    private LocalClient client;
    
    /**
     * Active when activeQueueIndex is 1; flushingMessages is active when it is 2.
     */
    private List pendingMessages;
    private List flushingMessages;
    private int activeQueueIndex = 1;
    /**
     * Reentrant, so flush can lock again when called from enqueue, attachSession or resumeFlush,
     * which already hold the lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    
    private IoSession session;
    /**
     * Both buffers are reused for every response and emptied at the end of each writeMessages
     * call.
     */
    private StringBuilder messageBuffer = new StringBuilder( 128 );
    private StringBuilder responseBuffer = new StringBuilder( 256 );
    private long lastFlushTime = 0;
    /**
     * Starts at -1, so the first poll (id 0 from the "d" request) is never treated as a repeat.
     */
    private int lastPollId = -1;
    /**
     * The highest send id processed so far. Sends with an id at or below it are acknowledged but
     * their data is ignored.
     */
    private int lastRequestId = -1;
    private String allowedOrigin = null;
    private Set allowedOrigins = null;
    private byte[] okResponse;
    
    /**
     * True while a FlushScheduler callback is pending; flush does nothing until resumeFlush clears
     * it.
     */
    private boolean flushScheduled = false;
    
    public HttpClientIO( Set allowedOrigins ) {
        this.allowedOrigins = allowedOrigins;
    }
    
    @Override
    public LocalClient getClient() {
        return client;
    }
    @Override
    public void enqueue( UPCMessage message ) {
        lock.lock();
            try {
                // The message is queued even when no poll is attached. In that case flush writes
                // nothing and the message waits for the next poll.
                List messageQueue = currentQueue();
                messageQueue.add( message );
                flush( messageQueue );
            } finally {
                lock.unlock();
        }
    }
    private List currentQueue() {
        return activeQueueIndex == 1 ? pendingMessages : flushingMessages;
    }
    private List otherQueue() {
        return activeQueueIndex == 1 ? flushingMessages : pendingMessages;
    }
    public void attachSession( IoSession session, int pollId ) {
        lock.lock();
            try{
                this.session = session;
                // A repeat of the last poll id resends the kept batch from the other list, with no
                // swap. For example, rid 5 sends batch A, and a second rid 5 gets A again. Then
                // rid 6 flushes whatever arrived since, and the swap clears A. A new id with an
                // empty active list leaves the session attached until a message is enqueued.
                if( lastPollId == pollId ) {
                    writeMessages( otherQueue() );
                } else {
                    flush( currentQueue() );
                }
                lastPollId = pollId;
            } finally {
                lock.unlock();
        }
    }
    public void resumeFlush() {
        lock.lock();
            try{
                // Clearing the flag first is what lets flush act again instead of returning at
                // once.
                flushScheduled = false;
                flush( currentQueue() );
            } finally {
                lock.unlock();
            }
    }
    private void flush( List messageQueue ) {
        lock.lock();
            try{
                if( flushScheduled == false ) {
                    // With 100 ms elapsed, the flush is deferred by 299 - 100 = 199 ms, and
                    // lastFlushTime moves 30 ms earlier.
                    long timeSinceLastFlush = System.currentTimeMillis() - lastFlushTime;
                    if( timeSinceLastFlush < 300 ) {
                        flushScheduled = true;
                        lastFlushTime -= 30; // Back up the last write-time so scheduled flush is faster.
                        // Schedule a flush to occur in a few hundred milliseconds
                        FlushScheduler.getInstance().scheduleFlush( 299 - timeSinceLastFlush, this );
                    } else if( messageQueue.size() > 0 && session != null ) {
                        // writeMessages keeps the queue for a repeated poll and drops the session.
                        // Writing must come before the swap, which clears the other list.
                        writeMessages( messageQueue );
                        swapQueues();
                    }
                }
            } finally {
                lock.unlock();
            }
    }
    private void swapQueues() {
        // Flips the active list and clears the one that becomes active. The list just written
        // stays intact as otherQueue for a repeated poll.
        if( activeQueueIndex == 1 ) {
            activeQueueIndex = 2;
            flushingMessages.clear();
        } else {
            activeQueueIndex = 1;
            pendingMessages.clear();
        }
    }
    public void handleRequest( LocalClient client, IoSession session, Map params ) {
        // Modes other than "c", "s" and "d" are ignored. A missing or non-numeric rid makes
        // Integer.parseInt throw NumberFormatException out of this method.
        if( "c".equals( params.get( "mode" ) ) ) {
            // Polling request
            int pollId = Integer.parseInt( (String)params.get( "rid" ) );
            attachSession( session, pollId );
        } else if( "s".equals( params.get( "mode" ) ) ) {
            // Asynchronous send request
            int send_id = Integer.parseInt( (String)params.get( "rid" ) );
            // The acknowledgement is written and the session closed before the data is processed,
            // and it is sent even for a duplicate send id.
            session.write( okResponse );
            session.close( false );
            if( send_id > lastRequestId ) {
                List messages = splitMessages( (String)params.get("data") );
                Iterator i = messages.iterator();
                while( i.hasNext() ) {
                    try {
                        client.processMessage( UPCParser.parse( (String)i.next() ) );
                    } catch( InvalidUPCException invalidUPCEx ) {
                        logger.error( "Message received from client [" + client.getClientID() + "] is invalid UPC.", invalidUPCEx );
                    }
                }
                lastRequestId = send_id;
            }
        } else if( "d".equals( params.get( "mode" ) ) ) {
            // Initial client connection send request
            SessionContext context = (SessionContext)session.getAttribute( SessionContext.contextKey );
            // Get the client origin. If it is allowed, echo it back in the Access-Control-Allow-Origin header.
            if( allowedOrigins.contains( "*" ) ) {
                allowedOrigin = "*";
            } else if( allowedOrigins.contains( context.clientOrigin ) ) {
                allowedOrigin = context.clientOrigin;
            } else {
                // An unlisted origin gets an empty header value rather than no header.
                allowedOrigin = "";
            }
            // Kept and reused for every later send acknowledgement. allowedOrigin also goes into
            // the header of each poll response that writeMessages builds.
            okResponse = (
                "HTTP/1.1 200 OK\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Access-Control-Allow-Origin: " + allowedOrigin + "\r\n" +
                "Connection: Keep-Alive\r\n" +
                "Content-Length: 0\r\n" +
                "Content-Type: text/plain\r\n" +
                "\r\n" )
            .getBytes();
            // Poll id 0 differs from the initial -1, so this call flushes rather than resending.
            attachSession( session, 0 );
            // These messages are processed after the session is attached, so replies they queue
            // can go out on this same connection.
            List messages = splitMessages( (String)params.get("data") );
            Iterator i = messages.iterator();
            while( i.hasNext() ) {
                try {
                    client.processMessage( UPCParser.parse( (String)i.next() ) );
                } catch( InvalidUPCException invalidUPCEx ) {
                    logger.error( "Message received from client [" + client.getClientID() + "] is invalid UPC.", invalidUPCEx );
                }
            }
        }
    }
    /**
     * Sends every queued message as one response body and closes the connection. The queue is
     * kept, so a repeated poll can be answered from it; swapQueues clears it later. The buffers
     * are emptied and the session is dropped whether or not the write succeeds.
     */
    private void writeMessages( List queue ) {
        Iterator i = queue.iterator();
        while( i.hasNext() ) {
            UPCMessage message = (UPCMessage)i.next();
            messageBuffer.append( message.toString() );
        }
        responseBuffer.append(
                "HTTP/1.1 200 OK\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Access-Control-Allow-Origin: " + allowedOrigin + "\r\n" +
                "Connection: Keep-Alive\r\n" );
        try {
            // The length counts bytes in the file.encoding charset, falling back to the default
            // one. The body itself is encoded with getBytes() in the default charset.
            responseBuffer.append( "Content-Length: " + messageBuffer.toString().getBytes( System.getProperty( "file.encoding" ) ).length + "\r\n" );
        } catch( UnsupportedEncodingException ex ) {
            responseBuffer.append( "Content-Length: " + messageBuffer.toString().getBytes().length + "\r\n" );
        }
        responseBuffer.append(
                "Content-Type: text/plain\r\n\r\n" );
        responseBuffer.append( messageBuffer );
        try {
            session.write( responseBuffer.toString().getBytes() );
            session.close( false );

        } catch( Exception ex ) {
            if( session != null ) {
                logger.error( "Exception when trying to write messages to session.", ex );
            }
        } finally {
            messageBuffer.delete( 0, messageBuffer.length() );
            responseBuffer.delete( 0, responseBuffer.length() );
        }
        session = null;
    }
    private List splitMessages( String messageList ) {
        // Cuts after each "</U>" closing tag and keeps the tag; text after the last tag is
        // dropped. "<U>a</U><U>b</U>x" gives ["<U>a</U>", "<U>b</U>"]. Null or blank input gives
        // an empty list.
        List result = new ArrayList();
        if( messageList == null || messageList.trim().length() == 0 ) {
            return result;
        } else {
            int startIndex = 0;
            int endIndex = messageList.indexOf( "</U>" );

            String message;

            while( endIndex != -1 ) {
                message = messageList.substring( startIndex, endIndex + 4 );
                startIndex = endIndex + 4;
                endIndex = messageList.indexOf( "</U>", startIndex );
                result.add( message );
            }
            return result;
        }
    }
    @Override
    public void flush() {
        lock.lock();
            try {
                // Unlike flush(List), this writes the active list straight away, empty or not. It
                // ignores the 300 ms spacing and does not swap.
                if( session != null ) {
                    writeMessages( currentQueue() );
                }
            } finally {
                lock.unlock();
            }
    }
    @Override
    public String getProtocolName() {
        return "XML/HTTP";
    }
    public boolean init( ClientIOContext params ) {
        client = params.getClient();
        // Both lists are created here, not in the constructor, so enqueue and attachSession need
        // init to have run.
        pendingMessages = new ArrayList();
        flushingMessages = new ArrayList();
        return true;
    }
    @Override
    public void onStart() {
    }
    @Override
    public void onShutdown() {
        client = null;
        pendingMessages.clear();
        flushingMessages.clear();
    }
    @Override
    public void runDiagnostic( DiagnosticWriter writer ) {
        writer.writeObjectStart( "HttpClientIO" );
        writer.write( "Class", getClass().getName() );
        try {
            // The session field is read without the lock, so a concurrent writeMessages can set it
            // to null mid-report; the NullPointerException catch covers that case.
            if( session != null ) {
                writer.write( "Messages Read", session.getReadMessages() );
                writer.write( "Bytes Read", session.getReadBytes() );
                writer.write( "Messages Written", session.getWrittenMessages() );
                writer.write( "Bytes Written", session.getWrittenBytes() );
                writer.write( "Scheduled Write Messages", session.getScheduledWriteMessages() );
                writer.write( "Scheduled Write Bytes", session.getScheduledWriteBytes() );
                writer.write( "Is Closing", session.isClosing() );
            } else {
                writer.write( "IOSession is null." );
            }
        } catch( NullPointerException ex ) {
            writer.write( "IOSession set to null during diagnostic." );
        }
        writer.writeObjectEnd( "HttpClientIO" );
    }

    @Override
    public boolean onInit( Context params ) {
        return init( (ClientIOContext)params );
    }
}
