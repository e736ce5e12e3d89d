/*
 * Sends and receives UPC over a persistent socket: each outgoing message is written straight to
 * the MINA session as bytes, with no queue. initClient stores the LocalClient on the session under
 * "client", where ProtocolConnection.getClient finds it. onStart then replays the first line
 * ProtocolConnection buffered before the client existed. disconnect lets pending writes drain,
 * while onShutdown closes the session at once and drops both references.
 */
package net.teldator.union.core.connection.protocol;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.context.ClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCParser;
import net.teldator.union.core.upc.UpcException;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;

public class NIOClientIO extends BaseComponent implements ClientConnection {
	private static Logger logger = Logger.getLogger(NIOClientIO.class);
	private IoSession session;
	private LocalClient client;
	public NIOClientIO(IoSession session) {
		this.session = session;
	}
	@Override
	public LocalClient getClient() {
		return client;
	}
	@Override
	public void handleMessage(UPCMessage message) {
		session.write(message.toBytes());
	}
	@Override
	public void disconnect() {
		// Only a live session that is not already closing and can still write is drained. The call
		// waits up to 30 seconds for the close to complete, and on timeout it only logs.
		if (session.isConnected() && !session.isClosing() && !session.isWriteSuspended()) {
			CloseFuture future = session.closeOnFlush();
			future.awaitUninterruptibly(30000L);
			if (!future.isDone()) {
				logger.error("Client ["+client.getClientID()+"] took longer than "+
						"30 seconds to send remaining messages. Shutting down immediately.");
			}
		}
	}
	@Override
	public String getClientId() {
		return "XML/Socket";
	}

	public boolean initClient(ClientContext clientContext) {
		client = clientContext.getClient();
		session.setAttribute("client", client);
		return true;
	}
	@Override
	public void onStart() {
		// If there is a pending command already, dispatch it now that
		// the client is created.
		if (((ProtocolConnection)client.getConnection()).getFirstLine() != null) {
			try {
				client.receiveMessage(UPCParser.parse(((ProtocolConnection)client.getConnection()).getFirstLine()));
			} catch (UpcException e) {
				logger.error("First message ["+((ProtocolConnection)client.getConnection()).getFirstLine()+
						"] received from client ["+client.getClientID()+"] was not valid UPC.");
			}
		}		
	}
	@Override
	public void onShutdown() {
		// After this, session and client are null, which runDiagnostic reports as a null session.
		session.closeNow();
		client = null;
		session = null;
	}
	@Override
	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("NIOClientIO");

		writer.write("Class", getClass().getName());
		
		try {
			if (session != null) {
				writer.write("Messages Read", session.getReadMessages());
				writer.write("Bytes Read", session.getReadBytes());
				writer.write("Messages Written", session.getWrittenMessages());
				writer.write("Bytes Written", session.getWrittenBytes());
				writer.write("Scheduled Write Messages", session.getScheduledWriteMessages());
				writer.write("Scheduled Write Bytes", session.getScheduledWriteBytes());
				writer.write("Is Closing", session.isClosing());
				
			} else
				writer.write("IOSession is null.");
		} catch (NullPointerException npe) {
			writer.write("IOSession set to null during diagnostic.");
		}
		
		writer.writeObjectEnd("NIOClientIO");
	}

	@Override
	public boolean onInit(InitContext initContext) {
		return initClient((ClientContext) initContext);
	}

}
