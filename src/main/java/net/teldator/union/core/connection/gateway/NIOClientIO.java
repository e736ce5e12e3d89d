/*
 * Delivers UPC messages over one persistent socket session; enqueue writes each message at once
 * and keeps no queue of its own. init links the client to the session through the "client"
 * attribute. onStart replays the first request that ClientConnection stored, as the client's first
 * message. flush closes the session gracefully, waiting up to 30 seconds before forcing it, and
 * onShutdown closes at once and drops both references.
 */
package net.teldator.union.core.connection.gateway;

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
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;

public class NIOClientIO extends AbstractClientIO implements ClientIO {
     private static Logger logger = Logger.getLogger( NIOClientIO.class );
     private static MessageDispatcher clientRegistry = Kernel.getInstance().getServer().getMessageDispatcher();
     
    private IoSession session;
    private LocalClient client;
    
    public NIOClientIO( IoSession session ) {
        this.session = session;
    }

    @Override
    public LocalClient getClient() {
        return client;
    }
    @Override
    public void enqueue( UPCMessage message ) {
        session.write( message.toBytes() );
    }
    @Override
    public void flush() {
        // Make sure the session is open and that it's not in the process of
        // closing and that its writes haven't been suspended.
        if ( session.isConnected() && !session.isClosing() && !session.isWriteSuspended() ) {
            // Close it gracefully (meaning preceding messages will get flushed first)
            CloseFuture future = session.close( false );
            // Blocks the caller for up to 30000 ms while queued writes drain. If the close has not
            // finished by then, it is forced.
            future.awaitUninterruptibly( 30000 );
            if ( !future.isDone() ) {
                logger.error( "Client [" + client.getClientID() + "] took longer than 30 seconds to send remaining messages. Shutting down immediately." );
                session.close( true );
            }
        }
    }
    @Override
    public String getProtocolName() {
        return "XML/Socket";
    }
    public boolean init( ClientIOContext params ) {
        client = params.getClient();
        session.setAttribute( "client", client );
        return true;
    }
    @Override
    public void onStart() {
        // handleRequest stores this text before registering the client, so the data that opened
        // the socket is parsed here rather than lost. An invalid message is logged, and the client
        // stays connected.
        if( ((ClientConnection)client.getConnection()).getRequest() != null ) {
            try {
                client.processMessage( UPCParser.parse( ((ClientConnection)client.getConnection()).getRequest() ) );
            } catch( InvalidUPCException invalidUPCEx ) {
                logger.error( "First message [" + ((ClientConnection)client.getConnection()).getRequest() + "] received from client [" + client.getClientID() +"] was not valid UPC." );
            }
        }
    }
    @Override
    public void onShutdown() {
        // An immediate close discards unsent writes, unlike flush. Afterwards this object holds no
        // session or client.
        session.close( true );
        client = null;
        session = null;
    }
    @Override
    public void runDiagnostic( DiagnosticWriter writer ) {
        writer.writeObjectStart( "NIOClientIO" );
        writer.write( "Class", getClass().getName() );
        try {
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
        writer.writeObjectEnd( "NIOClientIO" );
    }
    @Override
    public boolean onInit( Context params ) {
        return init( (ClientIOContext)params );
    }
}
