/*
 * Persistent attribute held by a room; its holder is the PersistentRoom id, and its rows are
 * loaded by that holder.
 */
package net.teldator.union.persistence.union;

import net.teldator.union.core.attribute.DefaultAttribute;

public class RoomAttribute extends PersistentAttribute
{
    public RoomAttribute()
    {
    }
    
    public RoomAttribute(DefaultAttribute localAttribute)
    {
        super(localAttribute);
    }
}
