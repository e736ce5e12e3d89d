/*
 * Handles MINA session events for one NioGateway. Each new session gets a ClientConnection stored
 * under the "connection" attribute and registered with the local server. Decoded messages go to
 * that connection until the session carries a "client" attribute; after that they are parsed as
 * UPC and passed to the LocalClient.
 */
package net.teldator.union.core.connection.gateway;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.teldator.union.core.Kernel;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.upc.UPCParser;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class NioGatewayHandler extends IoHandlerAdapter
{

	/** Logger */
	private static Logger logger = Logger.getLogger(NioGatewayHandler.class);
	
	/** The Local Server */
	private static LocalServer server = 
		Kernel.getInstance().getLocalServer();
		
	/** The Gateway that spawned this handler */
	private NioGateway gateway;
	
	/**
	 * Origins from the gateway's allow-origin attribute, split on commas without trimming, so "x,
	 * y" stores "x" and " y"; "*" is used when the attribute is missing or blank. The same set is
	 * handed to every ClientConnection.
	 */
	private Set allowedOrigins;
	
	public NioGatewayHandler(NioGateway gateway)
	{
		this.allowedOrigins = new HashSet();
		
		this.gateway = gateway;
		
		String origin =
			(String)gateway.getContext().getConfig().getAttributes().get(
					NioGateway.ACCESS_CONTROL_ALLOW_ORIGIN_KEY);
					
		if (origin == null || origin.trim().length() == 0) {
			this.allowedOrigins.add("*");
		} else {
			for (String originElement : origin.split(","))
				this.allowedOrigins.add(originElement);
		}
	}
	
	/**
	 * MINA calls this after sessionCreated; the connection must be stored before messageReceived
	 * or sessionIdle read the "connection" attribute.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		gateway.connectionOpened();
		ClientConnection nioConnection = 
			new ClientConnection(session, gateway, allowedOrigins);
		session.setAttribute("connection", nioConnection);
		
		server.addConnection(nioConnection);

	}

	/**
	 * Called by Mina when a new client connects
	 * @param session The Mina session
	 */
	public void sessionCreated(IoSession session) throws Exception	
	{
		if(logger.isInfoEnabled())
			logger.info("Gateway [" + this.gateway.getContext().getConfig().getId()
						+ "] accepted a connection from [" + session.getRemoteAddress() + "]");
	}

	/**
	 * Invoked when a client disconnects
	 * @param session The Mina session
	 */
	public void sessionClosed(IoSession session) throws Exception 
	{
		// Only sessions that reached a LocalClient have anything to shut down here.
		Object o = session.getAttribute("client");
		if (o != null) {
			LocalClient client = (LocalClient) o;
			client.shutdown();
		} else {
			// There was no authenticated session
		}		
	}


	public void messageReceived(IoSession session, Object message) throws Exception
	{

		// The "client" attribute decides the route, so once it is set, the very next message is
		// handled as UPC.
		Object o = session.getAttribute("client");
		if (o != null) {
			LocalClient client = (LocalClient) o;
			client.processUPC(UPCParser.parse(message.toString()));
		} else {
			ClientConnection conn =
				(ClientConnection)session.getAttribute("connection");
			conn.handleRequest(message.toString());
		}

	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{	
		// IOExceptions are logged at info level and everything else at warn; both close the
		// session immediately, without waiting for queued writes.
		if(cause instanceof IOException)
			{
			logger.info("Exception occurred in NIOHandler for gateway ["
							+ gateway.getContext().getConfig().getId() + "] session [" 
							+ session.getId() + "]. This is "
							+"almost always caused by the client resetting or forcibly closing the connection"
							+" and does not"
							+" indicate a fault condition on the server.", cause );
					session.close(true);
			}
		else
			{
			logger.warn("Exception occurred in NIOHandler for gateway ["
							+ gateway.getContext().getConfig().getId() + "] session [" 
							+ session.getId() + "].", cause );
			session.close(true);
		}
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{

		// Runs after the 15 idle seconds set in NioGateway; a connection that has recorded a
		// request stays open however long it is idle.
		if(((ClientConnection)session.getAttribute("connection")).getRequest() == null) {
			ClientConnection clientConnection = ((ClientConnection)session.getAttribute("connection"));
			
			logger.warn("Connection from address [" + clientConnection.getAddress()
						+ "] to gateway [" + clientConnection.getGateway().getContext().getConfig().getId()
						+ "] using nio session [" + session.getId()
						+ "] did not send a valid message after 15 seconds and is being disconnected.");

			session.close(true);
		}
	
	}

}
