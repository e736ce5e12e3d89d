package net.teldator.union.core.connection;

import net.teldator.union.core.upc.UPCMessage;

/** The connection encapsulates information about an incoming
 * client connection.  
 */
public interface Connection {
	
	/** Gets the stack that produced the incoming connection */
	public Gateway getGateway();
	
	/** Creates an empty IO object representing the incoming connection. */
	public ClientIO createClientIO() throws Exception;
	
	/** Returns the address associated with the connection. */
	public String getAddress();
	
	/**
	 * Whether the client is connecting through a trusted channel.
	 */
	public boolean isTrusted();
	
	/**
	 * Rejects the connection.
	 *  
	 * @param reason - The UPCMessage passed to the client.
	 */
	public void reject(UPCMessage reason);
}
