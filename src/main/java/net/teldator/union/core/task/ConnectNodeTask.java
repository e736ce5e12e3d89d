package net.teldator.union.core.task;

import net.teldator.union.core.Union;
import net.teldator.union.core.def.Endpoint;

/**
 * A private task implementation used internally to execute a node connection attempt. 
 * @private 
 */

public class ConnectNodeTask extends AbstractTaskAction
{
    private Endpoint node;
    public ConnectNodeTask(Endpoint node)
    {
        super();
        this.node = node;
    }

    @Override
    public void execute()
    {
        // The endpoint is fixed at construction, so each run of a repeating schedule retries the
        // same node.
        Union.getInstance().getServer().getClusterManager().connectNode(node);
    }
}
