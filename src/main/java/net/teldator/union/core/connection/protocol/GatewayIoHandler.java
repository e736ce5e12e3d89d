/*
 * Handles Apache MINA session events for one NioGateway and routes each session's traffic. When a
 * session opens, it builds a ProtocolConnection that carries the gateway's origin whitelist,
 * stores it as the session attribute "connection" and hands it to the server. Inbound messages go
 * to that connection as lines until a LocalClient is stored as the attribute "client"; from then
 * on each message is parsed as UPC and delivered to the client. On close, the server is told the
 * connection ended and any bound client is shut down. I/O exceptions close the session, and idle
 * events close sessions that never sent a first line or stayed silent for long.
 */
package net.teldator.union.core.connection.protocol;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.teldator.union.api.Connection;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.upc.UPCParser;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class GatewayIoHandler extends IoHandlerAdapter
{
	private static Logger logger = Logger.getLogger(GatewayIoHandler.class);
	/**
	 * Looked up once, when the class is loaded, and shared by all handlers.
	 */
	private static LocalServer server = Union.getInstance().getServer();
	
	private NioGateway gateway;
	/**
	 * Origin strings taken from the gateway's access-control attribute; it holds "*" when that
	 * attribute is missing or blank.
	 */
	private Set allowedOrigins = new HashSet();
	
	public GatewayIoHandler(NioGateway gateway)
	{
		this.gateway = gateway;
		
		String originList = (String) gateway.getContext().getServiceDef().getAttributes().get(NioGateway.ACCESS_CONTROL_ALLOW_ORIGIN_KEY);
		if (originList != null && originList.trim().length() != 0)
		{
			// Entries are not trimmed, so "a.com, b.com" stores "a.com" and " b.com".
			String[] origins = originList.split(",");
			for (int i = 0; i < origins.length; i++)
				allowedOrigins.add(origins[i]);
		} else
		{ // Default to whitelisting all origins.
			allowedOrigins.add("*");
		}
	}
	
	public void sessionOpened(IoSession session) throws Exception
	{
		if (logger.isInfoEnabled())
			logger.info("Gateway ["+gateway.getContext().getServiceDef().getId()+"] opened a connection from ["+session.getRemoteAddress()+"] with Session Id ["+session.getId()+"].");
			
		
		// Counts the connection on the gateway before the server accepts it.
		gateway.recordConnection();
		
		ProtocolConnection conn = new ProtocolConnection(session, gateway, allowedOrigins);
		// The connection is stored before the server sees it, so messageReceived and sessionIdle
		// can find it on the session.
		session.setAttribute("connection", conn);
		server.acceptConnection(conn);
	}
	
	public void sessionCreated(IoSession session) throws Exception
	{
		if (logger.isInfoEnabled())
			logger.info("Gateway ["+gateway.getContext().getServiceDef().getId()+"] created a connection from ["+session.getRemoteAddress()+"] with Session Id ["+session.getId()+"].");
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (logger.isInfoEnabled())
			logger.info("Gateway ["+gateway.getContext().getServiceDef().getId()+"] closed a connection from ["+session.getRemoteAddress()+"] with Session Id ["+session.getId()+"].");
		
		Object connectionAttr = session.getAttribute("connection");
		// The instanceof test also skips sessions that were never opened, where the attribute is
		// null.
		if (connectionAttr instanceof Connection)
		{
			server.onConnectionClosed((Connection) connectionAttr);
		}
		
		// Shut down the client bound to this session, if any, when the socket closes
		Object clientAttr = session.getAttribute("client");
		if (clientAttr != null)
		{
			((LocalClient) clientAttr).shutdown();
		}
	}
	
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		// A bound client, set on the session by the client's IO object, takes priority over the
		// raw connection.
		Object clientAttr = session.getAttribute("client");
		if (clientAttr != null)
		{
			((LocalClient) clientAttr).receiveMessage(UPCParser.parse(message.toString()));
		} else
		{
			// Until a client is bound, each decoded message is added as a line to the
			// ProtocolConnection; sessionIdle later checks its first line.
			ProtocolConnection conn = (ProtocolConnection) session.getAttribute("connection");
	        	conn.addLine(message.toString());
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{		
		// Both branches log at info level and close the session at once; only the message differs.
		if (cause instanceof IOException)
		{
			logger.info("Exception occurred in NIOHandler for gateway ["+gateway.getContext().getServiceDef().getId()+"] session ["+session.getId()+"]. " + 
					"This is almost always caused by the client resetting or forcibly closing the connection and does not indicate a " +
					"fault condition on the server.", cause);
			session.closeNow();
		} else
		{
			// fillInStackTrace replaces the recorded trace with the current one before it is
			// logged.
			cause.fillInStackTrace();
			logger.info("Exception occurred in NIOHandler for gateway ["+gateway.getContext().getServiceDef().getId()+"] session ["+session.getId()+"].", cause);
			session.closeNow();
		}
	}
	
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
        ProtocolConnection conn = (ProtocolConnection) session.getAttribute("connection");
        // With the 30-second idle period set by NioGateway, a session that has sent no first line
        // is closed at its first idle event.
        if (conn.getFirstLine() == null)
        {
            logger.warn("Connection from address [" + conn.getAddress()
                    + "] to gateway ["
                    + conn.getGateway().getContext().getServiceDef().getId()
                    + "] using nio session [" + session.getId()
                    + "] did not send a valid first message and has been idle for ["+session.getIdleCount(IdleStatus.BOTH_IDLE)+"] seconds and is being disconnected. Reader Idle ["+session.getIdleCount(IdleStatus.BOTH_IDLE)+"]. Writer Idle ["+session.getIdleCount(IdleStatus.WRITER_IDLE)+"].");
            session.closeNow();
        } else if (session.getIdleCount(IdleStatus.BOTH_IDLE) == 120)
        {
            // 120 idle periods of 30 seconds: treat the session as a ghost session and close it.
            Object clientAttr = session.getAttribute("client");
            String clientID = (clientAttr == null) ? "No Client" : ((LocalClient) clientAttr).getClientID();
            logger.warn("Connection from address [" + conn.getAddress()
                    + "] to gateway ["
                    + conn.getGateway().getContext().getServiceDef().getId()
                    + "] using nio session [" + session.getId()
                    + "] with client ID ["+clientID+"] was idle for an hour. Assuming ghost session and closing.");
            session.closeNow();
        }
	}
}
