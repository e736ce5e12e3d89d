package net.teldator.union.core.connection.xmlsocket;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.ClientBufferedReader;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.Union;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.context.ClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.util.FlushableQueue;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * Controls a client connection of the "XMLSocket" type (a flash.net.XMLSocket client trying 
 * to connect directly through TCP).
 */
public class XmlSocketClient extends BaseComponent implements ClientConnection {

  /**********************\
  | Constants & Statics  |
  \**********************/
	
  // Logger
  static Logger
  	logger = Logger.getLogger(XmlSocketClient.class);
  
  BufferedWriter
  	writer;
  
  FlushableQueue
  	queue;
  
  int
  	sentCount;
  
  // The LocalClient which this ClientIO serves
  LocalClient
  	client;
  
  /**********\
  | Members |
  \**********/
  
  ClientBufferedReader
  	reader;
  
  Thread
  	readThread,
  	writeThread;
  
  private Socket socket;		// The underlying socket connection which this reads from 
  	
  /********************\
  | Static Variables   |
  \********************/
  
  static String policyRequest		= "<policy-file-request/>";		// The policy file request.
  /**
   * Used by ClientReader to tell a repeated policy request apart from invalid UPC.
   */
  static String crossDomainRequest	= "<cross-domain-request/>";	// The cross domain request.
  
  /**
   * The reader arrives already past the first line. The writer encodes in UTF-8, as the reader decodes.
   */
  public XmlSocketClient(Socket sock, ClientBufferedReader reader) throws Exception {
  	queue					= new FlushableQueue();
  	sentCount				= 0;
  	socket						= sock;
		writer					= new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		this.reader			= reader;
	}
	
  /****************\
  | Public Methods |
  \****************/
	
  
  public LocalClient getClient() {
  	return client;
  }
  
  /**
   * Only queues the message, so callers never block on the socket. ClientWriter performs the
   * actual write on its own thread.
   */
  public void handleMessage(UPCMessage msg) {
  	queue.enqueue(msg);
  }
	
  public void disconnect() {
  	queue.flush();
  }

  public String getClientId() {
  	return "XML/Socket";
  }
  
  public boolean initClient(ClientContext cx) {
  	client = cx.getClient();
  	return true;
  }
  
	/**
	 * Starts the writer and reader tasks.
	 */
	public void onStart() {
		// Each task stores its running thread in readThread or writeThread, which runDiagnostic
		// reports.
		Union.getInstance().getTaskManager().execute(new ClientWriter(this));
		Union.getInstance().getTaskManager().execute(new ClientReader(this));
	}

	/**
	 * Closes the socket streams and removes all references to other objects, making it available
	 * for garbage collection.
	 */
	public void onShutdown() {
		// Closing the queue first makes a ClientWriter blocked in dequeue exit with
		// QueueClosedException, which it treats as expected.
		queue.close();
		
		try {
			// Shutting down each direction before closing the stream makes pending reads see end
			// of stream and stops further writes.
			if (!socket.isClosed()) socket.shutdownOutput();
			if (writer != null) writer.close();
		} catch (Exception e) {
			logger.error("Error killing send thread in client [" + client.getClientID() + "].", e);
		}
		
		try {
			if (!socket.isClosed()) socket.shutdownInput();
			if (reader != null) reader.close();
		} catch (Exception e) {
			logger.error("Error killing read thread in client [" + client.getClientID() + "].", e);
		}
		
		// ClientReader and ClientWriter check queue for null before using it after shutdown.
		reader	  =	null; 
		writer	  =	null; 
		queue		  =	null; 
		readThread	= null;
		writeThread	= null;
	}
	
  public void runDiagnostic(DiagnosticWriter dw) {
  	dw.writeObjectStart("ClientIO");
  	dw.write("Class", this.getClass().getName());
  	super.runDiagnostic(dw);
  	
  	if (queue != null)
  		queue.writeDiagnostics(dw);
  	else
  		logger.warn("Queue is null.");
  	
  	dw.write("Read Thread", readThread);
  	dw.write("Writer Thread", writeThread);
  	dw.writeObjectEnd("ClientIO");
  }

	public boolean onInit(InitContext icx) {
		return initClient((ClientContext) icx);
	}
}
