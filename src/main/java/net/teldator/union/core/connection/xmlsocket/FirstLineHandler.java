package net.teldator.union.core.connection.xmlsocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.teldator.union.core.ClientBufferedReader;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.util.ReloadableFile;

import org.apache.log4j.Logger;

/**
 * Reads the first line of the connection. If the connection is requesting 
 * policy file data, then respond with the file and close the socket.
 * If the connection is requesting a connection, then setup the buffered
 * reader, pass the connectionRequest on to the server and close the thread.
 **/

public class FirstLineHandler implements Runnable {

	/*************\
	 | Constants |
	\*************/
	
	// Logger
	private static Logger logger = Logger.getLogger(FirstLineHandler.class);	// The logger we use.
		
	private static LocalServer localServer = Union.getInstance().getServer();
	
	/***********\
	 | Members |
	\***********/
	
    private SocketConnection connection;	// Contains details of the requsting connection.
	private ReloadableFile policyFile;		// The ReloadableFile which stores the policy file.
	private XmlSocketGateway gateway;		// The gateway which created this FirstLineHandler.
	
	/********************\
	 | Static Variables |
	\********************/

	private static String policyRequest		= "<policy-file-request/>";		// The policy file request.
	private static String crossDomainRequest	= "<cross-domain-request/>";	// The cross domain request.
	
	/****************\
	 | Constructors |
	\****************/
	
	/**
	 * Constructs the FirstLineHandler.
	 * @param g The gateway which accepted the connection.
	 * @param conn The connection which is making a request
	 * @param policy The ReloadableFile which contains the policy file.
	 **/
	public FirstLineHandler(XmlSocketGateway g, SocketConnection conn, ReloadableFile policy) {
		gateway				= g;
        connection			= conn;
		policyFile			= policy;
	}
	
	/**
	 * Reads exactly one line to decide how the socket is used. No line at all refuses the
	 * connection, and a policy or cross-domain request is answered and then closed. Anything else
	 * becomes a client.
	 */
	public void run()  {

		BufferedOutputStream rawOut = null;
		ClientBufferedReader reader = null;
		
		try {
			reader = new ClientBufferedReader(new InputStreamReader(connection.getSocket().getInputStream(), "UTF-8"));			
			String request = reader.readLine();
			if (request == null)
				connection.refuse(null, null);
			else if (policyRequest.equals(request) || crossDomainRequest.equals(request))
			{
				gateway.recordEvent("POLICYFILE");
				byte[] policyBytes = policyFile.getBytes();
				
				if(logger.isDebugEnabled()) logger.debug("Received PolicyFile request from [" + connection.getAddress() + "]. Sending [" + policyFile.getText() + "]");
				
				rawOut = new BufferedOutputStream(connection.getSocket().getOutputStream());
				rawOut.write(policyBytes);
				// The zero byte ends the message. Every message on this connection, in either
				// direction, is terminated this way.
				rawOut.write((byte) 0);
				rawOut.flush();
		    	
		    	// The policy path always ends the connection here, after the file has been
		    	// flushed.
		    	connection.refuse(null, null);
			} else {
				gateway.recordEvent("XMLSOCKETCLIENT");
		    	
		    	// The reader is handed on rather than replaced, because its buffer may already
		    	// hold bytes past the first line.
		    	connection.setReader(reader);
		    	// The first line is a UPC message that ClientReader parses before reading anything
		    	// further.
		    	connection.setFirstLine(request);
		    	localServer.createClient(connection);
			}
		} catch (Exception e) {
			logger.error("Error while attempting to read the first line of a FlashIO Connection.", e);
			// The reader is closed only on failure; on success it now belongs to the client.
			connection.refuse(null, null);
			// the connection failed, so close the reader here
			try {
				if (reader != null) reader.close();
			} catch (IOException ee) {
				//ok
			}
		} finally {
			connection = null;
			policyFile = null;
			
			try {
				if (rawOut != null) rawOut.close();
			} catch (IOException e) {
				// ok
			}
		}
	}
}
