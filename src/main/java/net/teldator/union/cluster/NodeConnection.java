package net.teldator.union.cluster;

import java.io.IOException;
import java.net.Socket;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.Union;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * This class represents a connection from the local server to a remote host.
 */
public class NodeConnection extends BaseComponent implements Runnable{
	// Log4j logger for this class
	static Logger log = Logger.getLogger(NodeConnection.class);
	static ClusterManager clusterManager = Union.getInstance().getServer().getClusterManager();
	// Socket for this connection
	Socket socket;
	// Reads objects from the remote node
	private NodeReceiver receiver;
	// Sends objects to the remote node
	private ObjectSend sender;
	// The node ID of the remote node
	String remoteNodeID;
	// True if this node opened the connection, false if the ClusterGateway accepted it
	boolean outbound;
	// Thread that runs the shutdown of this connection
	Thread shutdownThread;
	// The most recently sent object to this node
	Object lastSentObject;
	// The most recently received object from this node
	Object lastReceivedObject;
	// The time the most recent object was read from this node
	long lastReadTime;
	// True when a read is being processed
	boolean reading = false;
	
	/**
	 * Called by shutdownThread to run the shutdown of the NodeConnection
	 * on its own thread.
	 */
	public void run(){
		shutdown();
	}
	

	/**
	 * Sets the socket for this NodeConnection.
	 * @param socket Sockets for this NodeConnection
	 */
	public void setSocket(Socket socket){
		this.socket = socket;
	}
	
	/**
	 * The remote node ID of the remote cluster node.
	 * @return remoteNodeID.
	 */
	public String getRemoteNodeID(){
		return remoteNodeID;
	}
	
	/**
	 * Send an object to this node.
	 * @param object Object to send
	 */
	public void sendObject(Object object){
		sender.enqueue(object);
	}
	
	/**
	 * Reset the socket and open new object streams.
	 */
	public void resetStreams(){
		sender.resetStream();
	}
	
	/**
	 * Invoked by ClusterManager to check whether processing of a read object has timed out.
	 * @param timeout The amount of time in milliseconds before the ClusterManager expects this to return.
	 */
	public void checkReadTimeout(long timeout){
		if(reading && System.currentTimeMillis()-lastReadTime > timeout){
			log.error("Connection to node [" + remoteNodeID + "] processing of a read RemoteEvent took longer than [" + timeout + "] seconds. Read object [" + lastReceivedObject + "].");
			StringBuilder sb = new StringBuilder();
			StackTraceElement[] stack = receiver.thread.getStackTrace();
			for(StackTraceElement element:stack)
				sb.append(element).append("\r\n");
			log.error("Stack Trace: " + sb.toString());
		}
	}
	
	/**
	 * Creates the sender and receiver for this connection.
	 * @param context Initialization parameters
	 * @return True if connection created, false if not
	 */
	public boolean onInit(InitContext context){
		// Set the Thread for shutting down the node
		shutdownThread = new Thread(this, "NodeConnectionShutdown[" + remoteNodeID + "]");
		
		try{
			// Try to create an ObjectSend
			sender	= new ObjectSend(this);
			sender.open();
			
			// Try to create a NodeReceiver
			receiver = new NodeReceiver(this);
			receiver.open();
		}catch(IOException e){
			// A problem occurred creating the ObjectSend or NodeReceiver
			log.error("Node [" + remoteNodeID + "] failed during initialization.",e);
			return false;
		}
		return true;
	}

    /**
     * Starts the sender and the receiver.
     */
	public void onStart(){
		sender.start();
		receiver.startReading();
	}

	/**
	 * Called by super to stop this node.
	 */
	public void onShutdown(){
		log.warn("Connection to node [" + remoteNodeID + "] shutting down. ");
		try{
			log.warn("Last Sent Object: " + (lastSentObject == null ? "null" : lastSentObject.toString()));
		}catch(Exception e){
			log.warn("Sending Object: " + lastSentObject);
		}
		try{
			log.warn("Last Received Object: " + (lastReceivedObject == null ? "null" : lastReceivedObject.toString()));
		}catch(Exception e){
			log.warn("Received Object: " + lastReceivedObject);
		}
		log.warn("Last Read Object Time: " + lastReadTime);
		
		if(shutdownThread != null){
			synchronized(shutdownThread){
				if(shutdownThread.getState().equals(Thread.State.NEW))
					shutdownThread.start();
			}
		}

		clusterManager.removeNode(this);
		
		try{
			socket.close();
		}catch(IOException e){
			log.error("Exception closing socket to remote Node [" + remoteNodeID + "].");
		}
		
		// Close sender
		sender.close();
		
		// Close receiver
		receiver.closeInput();
	}

	
	/**
	 * Invoked to print the state of this NodeConnection.
	 * @param d DiagnosticWriter to write information to
	 */
	public void runDiagnostic(DiagnosticWriter d){
		d.writeObjectStart("NodeConnecion");
		d.write("Remote Node ID",remoteNodeID);
	
		// Write the receiver
		receiver.runDiagnostic(d);
		
		// Write the sender
		sender.runDiagnostic(d);
		
		d.writeObjectEnd("NodeConnecion");
	}
}
