package net.teldator.union.api;

import net.teldator.union.core.connection.Gateway;

/**
 * The connection a client came in on, tied to its Gateway. After refuse() is called, the reason
 * and description it was given are read back through the two getters.
 */
public interface Connection {

    /**
     * Get the Gateway of this connection
     * @return the gateway
     */
    public Gateway getGateway();

    /**
     * Get the address of the connected client
     * @return the address
     */
    public String getAddress();

    /**
     * Refuses the connection
     */
    public void refuse( String reason, String description );

    /**
     * Gets the reason the connection has been refused
     * @return the refusal reason
     */
    public String getRefusalReason();

    /**
     * Gets the description if a refusal has been defined
     * @return the refusal description
     */
    public String getRefusalDescription();
}
