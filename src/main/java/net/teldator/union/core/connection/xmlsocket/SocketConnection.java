package net.teldator.union.core.connection.xmlsocket;

import java.io.PrintWriter;
import java.net.Socket;

import net.teldator.union.core.ClientBufferedReader;
import net.teldator.union.core.connection.AbstractConnection;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;

import org.apache.log4j.Logger;

/**
 * Represents a connection from the socket attempting to create a ClientIO
 * with the LocalServer. It just needs to maintain the socket.
 **/
public class SocketConnection extends AbstractConnection {

  /*************\
  | Constants   |
  \*************/
  
  private static Logger
  	logger = Logger.getLogger(SocketConnection.class);
  
  /**********\
  | Members  |
  \**********/
	
  private Socket socket;		// The underlying socket connection which this reads from
  private String address;		// The IP address of the connection that we're reading from.
  private ClientBufferedReader reader;
  private String firstLine;
  
  /****************\
  | Constructors   |
  \****************/
	
	public SocketConnection(Socket socket, Gateway g) {
		super(g);
		
		this.socket = socket;
		// Captured once so log lines still have the address after socket is set to null.
		address = socket.getInetAddress().getHostAddress();
	}
	
	/**
	 * Must follow setReader, or the client gets a null reader and loses the bytes buffered past
	 * the first line.
	 */
	public ClientConnection createClient() throws Exception {
		return new XmlSocketClient(socket, reader);
	}
	
	public void setReader(ClientBufferedReader reader) {
		this.reader = reader;
	}
	
  /****************\
  | Public Methods |
  \****************/
  
  public String getAddress() {
  	return address;
  }
  
  public boolean isReady() {
  	return false;
  }
  
  public Socket getSocket() {
  	return socket;
  }
  
  /**
   * A refusal message is sent only when reason is non-null. FirstLineHandler passes null, so those
   * calls only close the connection.
   */
  public void refuse(String reason, String description) {
  	super.refuse(reason, description);
  	
  	PrintWriter	out	= null;
  	
  	try {
  		if (reason != null) {
		  	UPCMessage msg = new UPCMessage(UPCMethod.S2C_CONNECTION_REFUSED.id);
		  	msg.addArg(reason);
		  	msg.addArg(description);
		
		  	// print does not trigger autoflush; checkError flushes the writer, and its result is
		  	// ignored.
		  	out = new PrintWriter(socket.getOutputStream(), true);
		  	out.print(msg.toString());
		  	// Zero terminator, as on every other message on this socket.
		  	out.print((char) 0);
		  	out.checkError();
  		}
  	} catch (Exception ignore) {
  		// Ignore -  client may not be able to receive connection refusal
  		// msgs.
  	} finally {
  		
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				logger.error("Error closing PrintWriter from Connection [" + address + "]", e);
			}
			
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				logger.error("Error closing ClientBufferedReader from Connection [" + address + "]", e);
			}
			
			try {
				socket.close();
			} catch (Exception e) {
				logger.error("Error closing Socket from Connection [" + address + "]", e);
			}
			
			// After refuse, getSocket returns null.
			socket = null;
			reader = null;
  	}
  }

	public void setFirstLine(String firstLine) {
		this.firstLine = firstLine;
	}
	
	public String getFirstLine() {
		return firstLine;
	}
}
