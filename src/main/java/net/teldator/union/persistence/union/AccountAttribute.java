/*
 * Persistent attribute held by an account, whose holder is set to the account's id;
 * HibernateDatasource queries and bulk-deletes its rows by that holder.
 */
package net.teldator.union.persistence.union;

import net.teldator.union.core.attribute.DefaultAttribute;

public class AccountAttribute extends PersistentAttribute
{
    public AccountAttribute()
    {
    }

    public AccountAttribute(DefaultAttribute localAttribute)
    {
        super(localAttribute);
    }
}
