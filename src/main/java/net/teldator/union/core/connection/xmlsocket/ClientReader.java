/*
 * Reads lines from the owner's reader, parses each as UPC and passes it to the LocalClient until
 * the stream ends or the owner shuts down. The first line was already read and stored on the
 * connection, so it is delivered first. However the loop ends, the shared queue is closed and the
 * client shut down.
 */
package net.teldator.union.core.connection.xmlsocket;

import net.teldator.union.core.upc.UPCParser;
import net.teldator.union.core.upc.UpcException;

class ClientReader  implements Runnable {
	
	final XmlSocketClient
		owner;
	
	ClientReader(XmlSocketClient owner) {
		this.owner = owner;
	}
	
	public void run() {
	  owner.readThread = Thread.currentThread();
		try
		{
			String line = ((SocketConnection) owner.client.getConnection()).getFirstLine();
			
			if (line != null) {
				owner.client.receiveMessage(UPCParser.parse(line));
				while (line != null && !owner.m_isShutdown) {
					line = owner.reader.readLine();
					
					try{
						while (line != null && !owner.m_isShutdown) {
							owner.client.receiveMessage(UPCParser.parse(line));
							line = owner.reader.readLine();
						}
					} catch (UpcException e) {
						// Only the bad line is dropped; the outer loop then reads the next line,
						// so one parse error does not end the connection.
						if (!owner.policyRequest.equals(line) && !owner.crossDomainRequest.equals(line))
						{
							XmlSocketClient.logger.error("Client [" + owner.client.getClientID() + "] received [" + line + "] which was not valid UPC.  Message ignored.", e);
						} else {
							XmlSocketClient.logger.error("Client [" + owner.client.getClientID() + "] received [" + line + "] which appears to be a policy file or cross domain request.  Those requests should be sent first and only once.  Ignored");				
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors after shutdown, or whose message mentions a reset, are not logged.
			if (owner.m_isShutdown == false && (e.getMessage() == null || e.getMessage().indexOf("reset") == -1)) {
				XmlSocketClient.logger.info("Error receiving message.  Killing client.", e);
			}		}
		finally
		{
			if (owner.queue != null) owner.queue.close();
			if (owner.client  != null) owner.client.shutdown();
		}
	}

}
