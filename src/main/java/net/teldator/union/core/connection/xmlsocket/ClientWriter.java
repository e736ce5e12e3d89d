/*
 * Takes messages off the owner's queue and writes each to the socket, flushing and counting every
 * send. A closed queue ends the loop quietly; any other error closes the queue and shuts the
 * client down.
 */
package net.teldator.union.core.connection.xmlsocket;

import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.util.QueueClosedException;

class ClientWriter implements Runnable {
	
	final XmlSocketClient
		owner;
	
	ClientWriter(XmlSocketClient owner) {
		this.owner = owner;
	}
		
	public void run() {
	  owner.writeThread = Thread.currentThread();
		try {
		  while (owner.m_isShutdown == false)
		  {
			  owner.writer.write(((UPCMessage) owner.queue.dequeue()).toString());
			  // The zero character marks the end of each message.
			  owner.writer.write((byte) 0);
			  owner.writer.flush();
		  	owner.sentCount++;
		  }
		} catch (QueueClosedException qce) {
		  	// Expected to see these post-shutdown
		} catch (Exception e) {
			if (owner.m_isShutdown == false)
				XmlSocketClient.logger.error("Error sending message. Killing client [" + owner.client.getClientID() + "].", e);
			
			if (owner.queue != null) owner.queue.close();
			if (owner.client != null) owner.client.shutdown();
		}
	}
}
