package net.teldator.union.core.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.teldator.union.core.LocalRoom;

import org.apache.log4j.Logger;

/**
 * A private task implementation used internally to remove rooms marked die_on_empty but
 * which have had no one enter. 
 * @private 
 */
public class EmptyRoomCleanupTask extends AbstractTaskAction
{
    private static Logger log = Logger.getLogger(EmptyRoomCleanupTask.class);
    private Map rooms;
    
    public EmptyRoomCleanupTask(Map rooms)
    {
        super();
        this.rooms = rooms;
    }
    
    @Override
    public void execute()
    {
        // Rooms are collected under the lock and shut down after it is released, so shutdown()
        // never runs while this task holds the rooms map.
        ArrayList emptyRooms = new ArrayList(); 
        synchronized(rooms)
        {
            LocalRoom lr;
            for(Iterator i = rooms.values().iterator(); i.hasNext();)
            {
                lr = (LocalRoom)i.next();
                
                // Every room in the map must carry a Boolean _DIE_ON_EMPTY attribute; otherwise
                // the cast or unboxing throws. DELAY_5_MINUTES is 300000 ms.
                if(
                    (Boolean)lr.getAttribute("_DIE_ON_EMPTY").getValue() &&
                    lr.getNumClients() == 0 &&
                    System.currentTimeMillis() - lr.getCreationTime() > FixedDelay.DELAY_5_MINUTES // If the room has been
                    // around for more than 5 minutes
                )
                {
                    log.warn("Room [" + lr.getQualifiedID() + "] was set to die when empty but no client entered after 5 minutes.  Killing Room.");
                    emptyRooms.add(lr);
                }
            }
        }
        LocalRoom lr;
        // Walks the list from the end, so rooms shut down in reverse order of discovery.
        for(int i = emptyRooms.size(); i > 0;)
        {
            --i;
            lr = (LocalRoom)emptyRooms.get(i);
            lr.shutdown();
        }
    }
}
