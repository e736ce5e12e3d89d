package net.teldator.union.core.task;

import java.util.Collection;
import java.util.Iterator;

import net.teldator.union.core.Union;
import net.teldator.union.core.connection.Gateway;

/**
 * A private task implementation used internally to update the interval statistics
 * of all gateways.
 * 
 * @private 
 */
public class ConnectionStatsTask extends AbstractTaskAction
{
    @Override
    public void execute()
    {
        Collection gateways = Union.getInstance().getServer().getGateways();
        // Locks the collection returned by getGateways for the whole loop; code that changes it
        // must lock the same object.
        synchronized(gateways)
        {
            Gateway gateway;
            for(Iterator i = gateways.iterator(); i.hasNext(); )
            {
                gateway = (Gateway)i.next();
                // update() recalculates rates only once more than five seconds have passed, so
                // running this task more often does not shorten the interval.
                gateway.getIntervalCounter().update();
            }
        }
    }    
}
