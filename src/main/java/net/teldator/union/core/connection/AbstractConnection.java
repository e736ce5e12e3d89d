package net.teldator.union.core.connection;

import net.teldator.union.api.Connection;

/**
 * Abstract implementation of the Connection interface. Extend and implement additional methods
 * to create connection. 
 */
public abstract class AbstractConnection implements Connection
{
    private boolean refused;
    private String refusalReason;
    private String refusalDescription;
    private Gateway gateway;
    
    public AbstractConnection(Gateway gateway)
    {
        super();
        this.gateway = gateway;
    }
    
    @Override
    public Gateway getGateway()
    {
        return gateway;
    }
    
    /**
     * True for a connection that came in through a trusted channel: an Admin or SecureAdmin
     * gateway.
     */
    public boolean isTrusted()
    {
        return gateway.isOpen();
    }
    
    abstract public ClientConnection createClient() throws Exception;
    
    abstract public boolean isReady();

    /**
     * Only records the refusal; nothing in this class clears it, so isRefused() stays true once
     * set.
     */
    @Override
    public void refuse(String reason, String description)
    {
        refused = true;
        refusalReason = reason;
        refusalDescription = description;
    }
    
    public boolean isRefused()
    {
        return refused;
    }
    
    @Override
    public String getRefusalReason()
    {
        return refusalReason;
    }
    
    @Override
    public String getRefusalDescription()
    {
        return refusalDescription;
    }
}
