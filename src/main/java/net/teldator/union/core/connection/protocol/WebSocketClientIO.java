/*
 * Sends UPC messages for one LocalClient over its MINA session. onInit binds the client and stores
 * it as the session attribute "client", so GatewayIoHandler passes later inbound messages straight
 * to it. Outbound messages are written as bytes. disconnect closes after pending writes are
 * flushed, waiting up to 30 seconds, while onShutdown closes at once and drops both references.
 */
package net.teldator.union.core.connection.protocol;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.context.ClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;

public class WebSocketClientIO extends BaseComponent implements ClientConnection {
	/**
	 * Logs under NIOClientIO's logger name.
	 */
	private static Logger logger = Logger.getLogger(NIOClientIO.class);

	private IoSession session;

	private LocalClient client;

	public WebSocketClientIO(IoSession session) {
		this.session = session;
	}

	@Override
	public LocalClient getClient() {
		return client;
	}

	@Override
	public void handleMessage(UPCMessage message) {
		// MINA queues the write; this returns without waiting for it to be sent.
		session.write(message.toBytes());
	}

	@Override
	public void disconnect() {
		// closeOnFlush lets queued writes go out first, and await blocks the caller for up to
		// 30,000 ms waiting for the close.
		CloseFuture cf = session.closeOnFlush();

		try {
			if (!cf.await(30000)) {
				// If we don't receive notification that the session was closed within 30 seconds, something strange is happening
				logger.warn("Could not send remaining messages for client ["
						+ client.getClientID()
						+ "] within 30 seconds. Quitting.");
			}
		} catch (InterruptedException ex) {
			logger.error("Interrupted while waiting for client ["
					+ client.getClientID() + "] to send remaining messges.", ex);
		}
	}

	@Override
	public String getClientId()
	{
		// Returns a fixed protocol label, not the bound client's id.
		return "XML/WebSocket";
	}
	
	public boolean bindClient(ClientContext context) {
		client = context.getClient();
		session.setAttribute("client", client); // Bind the client to the session so that the gateway's handler knows which client to route inbound messages to.
		return true;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onShutdown() {
		// After this, session is null; runDiagnostic checks for that, but handleMessage and
		// disconnect do not.
		session.closeNow();
		client = null;
		session = null;
	}

	@Override
	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("ClientIO");
		writer.write("Class", this.getClass().getName());
		try
		{
			if (session != null)
			{
				writer.write("Messages Read", session.getReadMessages());
				writer.write("Bytes Read", session.getReadBytes());
				writer.write("Messages Written", session.getWrittenMessages());
				writer.write("Bytes Written", session.getWrittenBytes());
				writer.write("Queue Size", session
						.getScheduledWriteMessages());
				writer.write("Is Closing", session.isClosing());
			} else
			{
				writer.write("IOSession is null.");
			}
		} catch (NullPointerException ex)
		{
			writer.write("IOSession set to null during diagnostic.");
		}
		writer.writeObjectEnd("ClientIO");
	}

	@Override
	public boolean onInit(InitContext context) {
		// The context must be a ClientContext; binding always reports success.
		return bindClient((ClientContext) context);
	}
}
