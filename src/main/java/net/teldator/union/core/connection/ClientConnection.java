package net.teldator.union.core.connection;

import net.teldator.union.core.Component;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.upc.UPCMessage;

/**
 * The interface which all client connections implement. Each client connection
 * has a corresponding LocalClient.
 */
public interface ClientConnection extends Component
{
    /**
     * Each connection pairs with the one LocalClient returned by getClient().
     */
    public void handleMessage(UPCMessage msg);
    public LocalClient getClient();
    public void disconnect();
    public String getClientId();
}
