package net.teldator.union.api;

import net.teldator.union.core.upc.UPCMessage;

/**
 * The Request interface allows access to the Client that issued the request and the UPCMessage
 * that was received.
 */
public interface Request {

    /**
     * The Client that sent the UPCMessage this request carries.
     */
    public Client getClient();

    public UPCMessage getUPCMessage();
}
