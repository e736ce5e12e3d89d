package net.teldator.union.cluster;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.teldator.union.diagnostic.DiagnosticWriter;

/*
 * Sends queued objects to the remote node on its own thread.
 */
class ObjectSend implements Runnable {
  private Thread thread;
  private ObjectOutputStream outputStream;
  private BlockingQueue queue;
  final NodeConnection connection;

  public ObjectSend(NodeConnection connection) {
    this.connection = connection;
  }

  public void run() {
    int writeCount = 0;
    while(thread != null) {
      connection.lastSentObject = null;
      try{
        connection.lastSentObject = queue.take();
        if (NodeConnection.log.isInfoEnabled()) NodeConnection.log.info("Sending to [" + connection.remoteNodeID + "] object [" + connection.lastSentObject + "].");
        
        // NOTE: We synchronize here and in resetStream to prevent resetting the stream while
        // an object is being written to it.
        synchronized (outputStream) {
          outputStream.writeObject(connection.lastSentObject);
          outputStream.flush();
          if (writeCount++ > 500) {
            outputStream.reset();
            writeCount = 0;
          }
        }
      } catch(Exception ex) {
        // If thread has been nulled, then we're not really failing due to an error.  However
        // since it was null during the last write just now, we're done anyway.  
        if (thread != null) {
          // If we had an exception and another hasn't been triggered
          // kick off the shutdown thread
          NodeConnection.log.warn("Node [" + connection.remoteNodeID + "] failed sending Object [" + connection.lastSentObject + "].", ex);
          synchronized(connection.shutdownThread) {
            if(connection.shutdownThread.getState().equals(Thread.State.NEW)) connection.shutdownThread.start();
          }
        }
      }
    }
  }
 
  public void enqueue(Object object) {
    if (!queue.offer(object)) {
      synchronized(connection.shutdownThread) {
        NodeConnection.log.warn("Shutting down because outbound queue to [" + connection.remoteNodeID + "] was full.");
        Object objects[] = queue.toArray();
        NodeConnection.log.warn("Queued remote events follow:");
        for(Object queuedObject : objects) NodeConnection.log.warn("Event-> " + queuedObject.toString());
        if(connection.shutdownThread.getState().equals(Thread.State.NEW)) {
          NodeConnection.log.error("Connection to remote node [" + connection.remoteNodeID + "] queue is full with [" + queue.size() + "] objects queued." + " Assuming remote node no longer reading and closing connection.");
          connection.shutdownThread.start();
        }  
      }
    } 
  }
 
  public void resetStream() {
    synchronized (outputStream) {
      try {
        outputStream.reset();
      } catch (IOException ex) {
        NodeConnection.log.warn("Node [" + connection.remoteNodeID + "] had an Exception while resetting the stream.", ex);
      }  
    }
  }

  public void open() throws IOException {
    outputStream = new ObjectOutputStream(new BufferedOutputStream(connection.socket.getOutputStream()));
    outputStream.flush();
    queue = new LinkedBlockingQueue(10000);
    thread = new Thread(this);
  }

  public void start(){
    // The local node ID is the first object sent.
    enqueue(NodeConnection.clusterManager.getNodeID());
    thread.start();
  }

  public void close() {
    Thread thread = this.thread;
    // Nulling the field ends the run loop.
    this.thread = null;
    thread.interrupt();
    
    try {
      if (outputStream != null) outputStream.close();
    } catch(Exception ex) {
      NodeConnection.log.info("Exception while shutting down ObjectSend in node [" + connection.remoteNodeID +"]", ex);
    }
    queue.clear();
  }
  
  public void runDiagnostic(DiagnosticWriter writer) {
    writer.writeObjectStart("NodeConnection Output");
    writer.write("Queue Size", queue.size());
    writer.writeObjectEnd("NodeConnection Output");
  }
}
