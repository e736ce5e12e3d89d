package net.teldator.union.core.task;

import net.teldator.union.core.Union;

/**
 * A private task implementation used internally to check the server for client timeouts. 
 * @private 
 */

public class ClientTimeoutTask extends AbstractTaskAction
{
    @Override
    public void execute()
    {
        // The server is looked up on every run rather than cached at construction.
        Union.getInstance().getServer().checkClientTimeout();
    }
}
