package net.teldator.union.core.connection.xmlsocket;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.task.TaskManager;
import net.teldator.union.core.connection.AbstractGateway;
import net.teldator.union.core.connection.BandwidthStatistics;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.context.ServiceDefContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.util.ReloadableFile;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * Listens for incoming XMLSocket connections. Connections at the level of network
 * connections. This gateway is the targets for connections made with flash.net.XMLSocket.
 */

public class XmlSocketGateway extends AbstractGateway implements Runnable, Gateway { 

	/*************\
	 | Constants |
	\*************/
	
	// The Logger
	private static Logger
		logger = Logger.getLogger(XmlSocketGateway.class);	// The logger we use.

	/**
	 * Stays null when no ip attribute is set, which binds the listener to all local addresses.
	 */
	private InetAddress
		bindAddress;
	
	private Integer
		port;
	
	private ServerSocket
		serverSocket;
	
	private ServiceDefContext
		context;
	
	private ReloadableFile
		policyFile;
	
	
	private static LocalServer
		localServer = Union.getInstance().getServer();
	
	private static TaskManager
		taskManager	= Union.getInstance().getTaskManager();
	
	// Bookkeeping for diagnostic mode
	private int
		state;
	
	private Thread
		acceptThread;
	
	// Property keys
	private static final String IP_KEY						= "ip";
	private static final String PORT_KEY						= "port";
	private static final String POLICY_FILE_KEY				= "policy_file";

	/****************\
	 | Constructors |
	\****************/
	
	public XmlSocketGateway() {
		// state is 0 before run starts, 1 while blocked in accept, and 2 while handing off a
		// connection. Only runDiagnostic reads it.
		state						= 0;
	}
	
	/*********************\
	 | Gateway Interface |
	\*********************/	

	public BandwidthStatistics getBandwidthStatistics() {
		return null;
	}

	/**
	 * Accept loop. Reading the first line happens on a separate FirstLineHandler task, so a silent
	 * client never stalls accept.
	 */
	public void run() {
		Socket		connection	= null;	// Buffer for new clients.
		acceptThread	= Thread.currentThread();
		
		while (m_isShutdown == false) {
			try {
				
				// Wait for the next connection.
				state		= 1;
				connection	= serverSocket.accept();
				// Disables Nagle's algorithm so small zero-terminated messages are sent without
				// waiting to coalesce.
				connection.setTcpNoDelay(true);
				state	= 2;
				
				if(logger.isInfoEnabled()) logger.info("Gateway [" + context.getServiceDef().getId() + "] accepted a connection.");
				recordConnection();
				
			
				// Create a client using this connection. If the connection
				// is not accepted by the Gateway, refuse the connection.
				SocketConnection connect = new SocketConnection(connection, this);
				// A handler runs only if the server accepts the connection and did not refuse it
				// while deciding.
				if (localServer.acceptConnection(connect) && connect.isRefused() == false)
				{
					// The FirstLineHandler will take over from here
					taskManager.execute(new FirstLineHandler(this, connect, policyFile));
				}
			} catch (Exception e) {
				// If we're shutting down, or if we just never started,
				// then don't complain.
				if (serverSocket != null && m_isShutdown == false) {
					// Any error while running is fatal and shuts the gateway down. When onShutdown
					// closes the server socket, the resulting accept failure is not logged once
					// m_isShutdown is set.
					logger.fatal("Gateway [" + context.getServiceDef().getId() + "] had an error while accepting connections.", e);
					shutdown();
				}
			}
		}

		logger.warn("Gateway [" + context.getServiceDef().getId() + "] shutdown.");

	}
	
	public ServiceDefContext getContext() {
		return context;
	}
	
	/**
	 * Returns the file's current bytes, so changes to the policy file are served without a
	 * restart.
	 */
	public byte[] getPolicyBytes() {
		return policyFile.getBytes();
	}
	
	public boolean isOpen() {
		return false;
	}
	
	/**
	 * Initializes the gateway. Configures the listening TCP port and/or
	 * the bind address.
	 */
	public boolean initialize(ServiceDefContext cx) {
		super.initialize(cx);
		
		context = cx;
		
		// If required attributes are missing, bail.
		if (context.getServiceDef().getAttributes().get(PORT_KEY) == null) {
			logger.error("Invalid port for Gateway [" + context.getServiceDef().getId() + "]");
			return false;
		}
		
		// Policy Files
		if ( context.getServiceDef().getAttributes().get(POLICY_FILE_KEY) == null) {
			// The default is written back into the configuration so later reads of the attribute
			// see policy.xml.
			cx.getServiceDef().getAttributes().put(POLICY_FILE_KEY, "policy.xml");
			logger.warn("POLICY_FILE attribute missing for Gateway [" + context.getServiceDef().getId() + "].  Using default [policy.xml].");
		}
		policyFile		= new ReloadableFile((String)  context.getServiceDef().getAttributes().get(POLICY_FILE_KEY), 10000L);
		// The gateway will not start without a policy file, since every policy request is answered
		// from it.
		if (policyFile.getBytes() == null) {
			logger.warn("Could not create a Policy File for Gateway [" + context.getServiceDef().getId() + "].");
			return false;
		}
		
		try {
			// A missing or blank ip, such as "  ", is stored as "" and leaves bindAddress null.
			if (context.getServiceDef().getAttributes().get(IP_KEY) == null || "".equals( ((String) context.getServiceDef().getAttributes().get(IP_KEY)).trim())) {
				cx.getServiceDef().getAttributes().put(IP_KEY, "");
			} else
				bindAddress	= InetAddress.getByName((String) context.getServiceDef().getAttributes().get(IP_KEY));
		} catch (UnknownHostException e) {
			logger.error("Error resolving IP address for Gateway [" + context.getServiceDef().getId() + "]");
			return false;
		}

		try {
			// A non-numeric port such as "abc" fails here and stops initialization.
			port = new Integer((String) context.getServiceDef().getAttributes().get(PORT_KEY));
		} catch (NumberFormatException e) {
			logger.error("PORT for Gateway [" + context.getServiceDef().getId() + "] must be a valid number.");
			return false;
		}
		
		// Listen for incoming connections.
		try {
			// A backlog of 0 selects the implementation's default queue length.
			serverSocket			= new ServerSocket(port.intValue(), 0, bindAddress);
			if (bindAddress == null) {
				logger.warn("Gateway [" + context.getServiceDef().getId() + "] bound to port [" + this.port + "] on all local IP addresses.");
			} else {
				logger.warn("Gateway [" + context.getServiceDef().getId() + "] bound to port [" + this.port + "] on local IP address [" + bindAddress.getHostAddress() + "]");
			}
		} catch (BindException e) {
			// BindException is a subclass of IOException, so it must be caught first to get the
			// specific message.
			logger.fatal("Gateway [" + context.getServiceDef().getId() + "] could not be started because the address was already in use. Union Server might already be running on the specified port, or the port might be in use by another process such as a webserver (often the case when attempting to start Union Server on port 80).", e);
			return false;
		} catch (IOException e) {
			logger.fatal("Gateway [" + context.getServiceDef().getId() + "] could not be started.", e);
			return false;
		}
			
		return true;
	}

	/**
	 * Starts the gateway. Connections are accepted on a task of the
	 * task manager.
	 */
	public void onStart() {
		// Accept connections on a new thread.
		Union.getInstance().getTaskManager().execute(this);
	}
	
	/**
	 * Stops the server and removes all references needed to other objects,
	 * making it available for garbage collection.
	 */
	public void onShutdown() {
		// Closing the server socket unblocks accept in run, letting the loop see shutdown and
		// exit.
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
			logger.error("Could not close ServerSocket on Gateway [" + context.getServiceDef().getId() + "]", e);
		}
		
		// Deregisters by configured name, so the server no longer lists this gateway.
		Union.getInstance().getServer().removeGateway(context.getServiceDef().getId());
		super.onShutdown();
		
		logger.warn("Gateway [" + context.getServiceDef().getId() + "] shutdown.");
		
		// Kill references
		serverSocket	= null;
		policyFile		= null;
		acceptThread	= null;
	}

	
  	/**
  	 * Writes diagnostic information about the Gateway.
  	 */
	public void runDiagnostic(DiagnosticWriter dw) {
		dw.writeObjectStart("Gateway [" + context.getServiceDef().getId() + "]");
		super.runDiagnostic(dw);
		dw.write("Currently", state == 0 ? "Not Yet Running" : (state == 1 ? "Waiting for connection." : "Processing Connection"));
		dw.write("Processing Thread", acceptThread);
		dw.writeObjectEnd("Gateway [" + context.getServiceDef().getId() + "]");
	}

	public boolean onInit(InitContext icx) {
		return initialize((ServiceDefContext) icx);
	}
	
}
