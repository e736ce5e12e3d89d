/*
 * For each room in the shared map, publishes its occupant count once the room's m_startTime is
 * more than 2000 ms past.
 */
package net.teldator.union.core.task;

import java.util.Iterator;
import java.util.Map;

import net.teldator.union.core.LocalRoom;

/**
 * @private 
 */
public class OccupantCountTask extends AbstractTaskAction
{
    private Map rooms;
    
    public OccupantCountTask(Map rooms)
    {
        super();
        this.rooms = rooms;
    }
    
    @Override
    public void execute()
    {
        // The map's lock is held for the whole pass, blocking other holders of it until every room
        // is checked.
        synchronized(rooms)
        {
            Iterator i = rooms.values().iterator();
            LocalRoom lr;
            while(i.hasNext())
            {
                lr = (LocalRoom)i.next();
                if(System.currentTimeMillis() - lr.m_startTime > 2000)
                    lr.publishOccupantCount();                
            }
        }
    }
}
