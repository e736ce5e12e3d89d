package net.teldator.union.cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.context.DefinitionContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ParameterMap;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * {@link ClusterGateway} accepts connections from nodes and starts objects to pass data between this node and
 * the new connection.
 */
public class ClusterGateway extends BaseComponent implements Runnable{
	
	// Log4j logger for this class
	private static Logger log = Logger.getLogger(ClusterGateway.class);
	// Thread the ClusterGateway runs within
	private Thread thread;
	// ServerSocket this class listens for connections on
	private ServerSocket serverSocket;
	// IP address to bind server to
	private InetAddress bindAddress;
	// Port to bind ClusterGateway to
	private Integer port;

	/**
	 * Accepts node connections until the thread is cleared.
	 */
	public void run(){
		// Name the thread
		Thread.currentThread().setName("ClusterGateway");
		// start the loop
		while(thread!=null){
			// Accept a new connection
			try{
				// Accept the new connection and set TCP_NODELAY
				Socket socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				
				log.info("ClusterGateway accepted a connection.");
				// Attempt initialization

				try{
					NodeConnection node = new NodeConnection();
					node.setSocket(socket);
					if(node.init(new ParameterMap()))
						node.start();

				}catch(Exception e){ 
					// Failure while creating the node connection, log the exception
					log.error("Exception in ClusterGateway while accepting a node.",e);
				}
			}catch(IOException e){
				// If the exception was thrown after close() was called, then
				// ignore, otherwise log it and shut down.
				if(serverSocket != null && !m_isShutdown){
					log.fatal("Gateway Error.",e);
					shutdown();
				}
			} // End exception catch
		}// End while loop
	}
	
	/**
	 * Called during initialization to set up the IP address and port to listen
	 * for new connections on and to listen for connections. 
	 * @param context Context used to create the ClusterGateway
	 * @return True if initialized properly, false if not.
	 */
	public boolean bindServer(DefinitionContext context){
		
		if(context.getDefinition().getGateway().getPort() == null){
			log.error("No port provided for ClusterGateway.",new Exception());
			return false;
		}
		
		// Get the port this listens for connections on
		try{
			port = new Integer(context.getDefinition().getGateway().getPort());
		}catch(NumberFormatException e){
			log.warn("Given port ["+context.getDefinition().getGateway().getPort()+"] for ClusterGateway was not a valid integer.");
			return false;
		}
		
		// Get the bind IP for the server
		try{
			if(context.getDefinition().getGateway().getIp() != null)
				bindAddress = InetAddress.getByName(context.getDefinition().getGateway().getIp());
		}catch(UnknownHostException e){
			log.error("Error resolving IP address ["+context.getDefinition().getGateway().getIp()+"] for ClusterGateway",new Exception());
			return false;
		}
		
		// Create a socket server
		try{
			serverSocket = new ServerSocket(port.intValue(), 0, bindAddress);
			if(bindAddress == null)
                log.warn("ClusterGateway bound to port ["+port+"] on all local IP addresses.");
            else
                log.warn("ClusterGateway bound to port ["+port+"] on local IP address ["+bindAddress.getHostAddress()+"]");
		}catch(IOException e){
			// A problem occurred creating the socket server, most likely an
			// invalid IP address was specified or a port that is being used.
			// Either way, this is a fatal error and Union should not load.
			log.fatal("ClusterGateway error during initialization.",e);
			return false;
		}
		
		// If we have not kicked out by an exception, initialization was successful
		thread = new Thread(this);
		
		return true;
	}
	
	/**
	 * Start the Thread.
	 */
	public void onStart(){
		thread.start();
		log.warn("ClusterGateway Started.");
	}
	/**
	 * Thread stops when this is set to null.
	 */
	public void onShutdown(){
		// End the thread gracefully
		thread = null;
		try{
			serverSocket.close();
		}catch(IOException e){
			log.error("Could not close the server socket for ClusterGateway.", e);
		}
		serverSocket = null;
	}
	
	/**
	 * Invoked to print the state of this ClusterGateway.
	 * @param d DiagnosticWriter to write information to
	 */
	public void runDiagnostic(DiagnosticWriter d){
		// Start reporting information about this ClusterGateway
		d.writeObjectStart("ClusterGateway");
		
		// Report on BaseComponent
		super.runDiagnostic(d);
		
		// End report on this ClusterGateway
		d.writeObjectEnd("ClusterGateway");
	}
	
	@Override
	public boolean onInit(InitContext context){
		return bindServer((DefinitionContext)context);
	}

}
