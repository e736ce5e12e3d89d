/*
 * Persistent attribute for the whole server, with no holder; loadServerAttributes reads every row
 * of this type at once.
 */
package net.teldator.union.persistence.union;

import net.teldator.union.core.attribute.DefaultAttribute;

public class ServerAttribute extends PersistentAttribute
{
    public ServerAttribute()
    {
    }

    public ServerAttribute(DefaultAttribute localAttribute)
    {
        super(localAttribute);
    }
}
