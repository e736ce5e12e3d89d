/*
 * Keeps one object-stream link to another cluster node over a socket. After setSocket, onInit
 * builds the output stream, then the input stream, and sends the local node ID. onStart then
 * starts a thread in run(), which reads the peer's ID as a String, registers this node with the
 * manager and passes every later object to the manager. Read failures call shutdown, and
 * onShutdown clears the thread field to end the loop, closes both streams and removes the node.
 * send and resetStream share the output stream and lock on it.
 */
package net.teldator.union.cluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.net.Socket;

import net.teldator.union.core.AbstractClientIO;
import net.teldator.union.core.Kernel;
import net.teldator.union.core.context.Context;

import org.apache.log4j.Logger;

public class ClusterNode extends AbstractClientIO implements Runnable {
    private static Logger log = Logger.getLogger(ClusterNode.class);
    /**
     * Resolved once during class initialization, so the kernel's server and its cluster manager
     * must exist before ClusterNode is first loaded.
     */
    private static ClusterManager manager = Kernel.getInstance().getServer().getClusterManager();
    private Socket socket;
    private ObjectReceive receiver;
    private ObjectOutputStream sender;
    private String remoteID;
    private Thread thread;
    /**
     * Counts writes since the last reset, and it is only changed while the sender lock is held.
     */
    private int writeCount = 0;
    
    /**
     * Sets the Socket connection to use when creating streams of objects between cluster nodes.
     * @param socket The socket.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }
    
    /**
     * Gets the ID of the remote node.
     * @return The node ID of the remote node.
     */
    public String getRemoteID() {
        return remoteID;
    }
    
    /**
     * Writes the given object to the remote node.
     * @param object The object to send.
     */
    public void send(Object object) {
        try {
            // The lock keeps concurrent senders from interleaving object frames. If onInit has not
            // run, sender is null and the NullPointerException is caught and logged below.
            synchronized (sender) {
                sender.writeObject(object);
                sender.flush();
                // Post-increment compares the old value: starting from 0, the check first passes
                // on the 502nd write, which resets the stream and sets the count back to 0.
                if (writeCount++ > 500) {
                    // A reset clears the stream's back-reference table, so objects sent earlier
                    // are no longer held and are written in full again. The peer drops its
                    // matching table too.
                    sender.reset();
                    writeCount = 0;
                }
            }
        } catch (Exception e) {
            log.warn("Node [" + remoteID + "] failed sending Object [" + object + "].", e);
        }
    }
    
    /**
     * Resets the ObjectOutputStream.
     */
    public void resetStream() {
        // Lets callers force already-sent objects that have since changed to be re-sent in full
        // instead of as back-references to their first copy.
        synchronized (sender) {
            try {
                sender.reset();
            } catch (IOException e) {
                log.warn("Node [" + remoteID + "] had an Exception while resetting the stream.", e);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void run() {
        
        /* Read in the ID of the remote node. */
        try {
            // Handshake: the peer's first object must be its ID, mirroring what onInit sends.
            Object nodeID = receiver.readObject();
            if (nodeID instanceof String) {
                remoteID = nodeID.toString();
                log.warn("Connection made to node with remoteID [" + remoteID + "].");
                manager.addNode(this);
            } else {
                log.error("First object from Node must be String representing its ID.");
                // After this shutdown, control still falls through to the loop below, which exits
                // only once thread is null.
                shutdown();
            }
        } catch (Exception e) {
            log.error("Exception receiving node ID.", e);
            shutdown();
        }
        
        // The thread field is the stop flag, and onShutdown sets it to null.
        while (thread != null) {
            try {
                // Subclasses are caught before IOException, because Java rejects a catch for a
                // subclass after its superclass. Every branch ends the connection.
                manager.onReceiveObject(this, receiver.readObject());            
            } catch (OptionalDataException e) {
                // Primitive data was found where an object was expected. eof true means the end of
                // the buffered block data was reached.
                log.error("OptionalDataException with EOF [" + e.eof + "] and length ["
                        + e.length + "] shutting down node connection to remote node ["
                        + remoteID + "].", e);
                shutdown();
            } catch (ObjectStreamException e) {
                // This also covers classes rejected by the input filter, which surface as
                // InvalidClassException.
                log.error("Object stream exception shutting down node connection to" +
                          " remote node [" + remoteID + "].", e);                
                shutdown();
            } catch (EOFException e) {
                log.warn("EOF detected shutting down node connection to" +
                        " remote node [" + remoteID + "].", e);                
                shutdown();
            } catch (IOException e) {
                log.error("Exception receiving object shutting down node connection to" +
                          " remote node [" + remoteID + "].", e);                
                shutdown();
            } catch (Exception e) {
                log.error("Exception receiving object shutting down node connection to" +
                        " remote node [" + remoteID + "].", e);                
                shutdown();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onInit(Context context) {
        // send logs its own failures, so only a failure while building the streams makes onInit
        // return false.
        try {
            // The output header is written and flushed before the input stream is built, because
            // the ObjectInputStream constructor blocks until it reads the peer's header. Building
            // input first on both ends would deadlock.
            sender = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            sender.flush();
            receiver = new ObjectReceive(new BufferedInputStream(socket.getInputStream()),
            		Kernel.getInstance().getServer().getClassLoaderProvider().getClassLoader());
            // Limits which classes may be deserialized from the peer.
            receiver.setObjectInputFilter(NodeReceiver.CLUSTER_CLASSES);
            
            /* Write the NodeID to the remote server. */
            send(manager.getNodeID());
        } catch (IOException e) {
            log.warn("Node [" + remoteID + "] failed during initialization.");
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onStart() {
        // The reader thread runs run(), so onInit must have created the streams first.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onShutdown() {
        // Cleared first so the read loop stops after the blocked read fails on the closed stream.
        thread = null;
        try {
            if (sender != null) {
                sender.reset();
                sender.close();
            }
        } catch (Exception e) {
            log.info("Exception while shutting down ObjectSend in node ["
                    + remoteID + "]", e);
        }
        try {
            if (receiver != null) receiver.close();            	
        } catch (Exception e) {
            log.error("Exception while shutting down ObjectReceive in node[" 
            		+ remoteID + "]", e);
        }
        // remoteID is still null if the ID handshake never succeeded.
        manager.removeNode(remoteID);
    }

}
