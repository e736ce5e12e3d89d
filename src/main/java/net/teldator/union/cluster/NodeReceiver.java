package net.teldator.union.cluster;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;

import net.teldator.union.core.Union;
import net.teldator.union.diagnostic.DiagnosticWriter;

/**
 * Represents Thread and object stream for reading objects from a remote node.
 */
class NodeReceiver implements Runnable{
	/**
	 * The classes nodes send each other: the server's own (events, room definitions, attributes)
	 * and the java.lang and java.util types they carry. Any other class is refused.
	 */
	static final ObjectInputFilter CLUSTER_CLASSES = ObjectInputFilter.Config.createFilter("net.teldator.union.**;java.lang.*;java.util.*;!*");
	// The Thread for this object
	Thread thread;
	// The input stream used to read objects from the socket
	private ClassLoaderObjectInputStream input;
	// True if the remote node's ID has been received
	private boolean idReceived;

    final NodeConnection connection;
	
	/**
	 * @param connection NodeConnection this reads Objects for, whose socket and state this uses
	 */
	public NodeReceiver(NodeConnection connection){
        this.connection = connection;
		idReceived = false;
	}

	/**
	 * Create the object stream from the socket and the thread.
	 */
	public void open() throws IOException{
		connection.lastReadTime = System.currentTimeMillis();
		input = new ClassLoaderObjectInputStream(new BufferedInputStream(connection.socket.getInputStream()), Union.getInstance().getServer().getServerContext().getClassLoader());
		input.setObjectInputFilter(CLUSTER_CLASSES);
		thread = new Thread(this);
	}
	
	/**
	 * Start the thread.
	 */
	public void startReading(){
		thread.start();
	}
	
	/**
	 * Reads the remote node ID, then reads objects until the input is closed.
	 */
	public void run(){
		// Object used to store read objects
		Object object;
		if(!idReceived){
			// If the remote node ID has not been read, it is now
			try{
				object = input.readObject();
				if (object instanceof String){
					connection.remoteNodeID = object.toString();
					NodeConnection.log.warn("Connection made to node with remoteID [" + connection.remoteNodeID + "].");
					// Add the node to the ClusterManager
					NodeConnection.clusterManager.addNode(connection);
				}else{
					NodeConnection.log.error("First object from Node must be String representing its ID.");
					closeInput();
				}
			}catch(Exception e){
				// Could not read the NodeID, close the connection
				NodeConnection.log.error("Exception receiving node ID.",e);
				closeInput();
			}
		}
		idReceived = true;
		connection.reading = false;
		
		// Read objects until the input is closed or the thread is interrupted
		while(thread != null && !Thread.currentThread().isInterrupted()){
			try{
				// Try to read an object from the socket
				connection.lastReceivedObject = input.readObject();
				// Indicate that a read is being processed
				connection.reading = true;
				// Save time for reading when timeout hits so we know how long it has been
				connection.lastReadTime = System.currentTimeMillis();

				NodeConnection.clusterManager.onReceiveObject(connection, connection.lastReceivedObject);
				connection.reading = false;
			}catch(OptionalDataException e){
				// Failure reading the object, shutdown pipe
				NodeConnection.log.error("OptionalDataException with EOF ["+e.eof+"] and length ["+e.length+"] shutting down node connection to remote node [" + connection.remoteNodeID + "].",e);
				closeInput();
			}catch(ObjectStreamException e){
				// Failure reading the object, shutdown pipe
				NodeConnection.log.error("Object stream exception shutting down node connection to remote node [" + connection.remoteNodeID + "].",e);
				closeInput();
			}catch(EOFException e){
				// end of node connection
				NodeConnection.log.warn("EOF detected shutting down node connection to remote node [" + connection.remoteNodeID + "].",e);
				connection.shutdown();
			}catch(IOException e){
				// Failure reading the object, shutdown pipe
				NodeConnection.log.error("Exception receiving object shutting down node connection to remote node [" + connection.remoteNodeID + "].",e);
				connection.shutdown();
			}catch(Exception e){
				// Exception in node received
				NodeConnection.log.error("Exception receiving object shutting down node connection to remote node [" + connection.remoteNodeID + "].",e);
				closeInput();
			}
		}
	}
	
	/**
	 * Shutdown the input side of this object, set its thread to null and clear the connection's
	 * reading flag (a read whose handling threw ends here too).
	 */
	public void closeInput(){
		thread = null;
		connection.reading = false;
		try{
			if(input != null)
				input.close();	
		}catch(Exception e){
			NodeConnection.log.error("Exception while shutting down ObjectReceive in node["+connection.remoteNodeID+"]",e);
		}
		// Do not close the sender here, it should be closed later
	}
	
	/**
	 * Invoked to print the state of this NodeReceiver.
	 * @param d DiagnosticWriter to write information to
	 */
	public void runDiagnostic(DiagnosticWriter d){
		d.writeObjectStart("NodeConnection Input");
		
		// End report on this NodeReceiver
		d.writeObjectEnd("NodeConnection Input");
	}

}
