package net.teldator.union.persistence.union;

import net.teldator.union.core.attribute.DefaultAttribute;

import org.apache.log4j.Logger;

/** Base class for attributes that are stored in the persistent datasource. */
public class PersistentAttribute extends PersistentEntity
{
    private static Logger logger
        = Logger.getLogger(PersistentAttribute.class);

    // Objects of this class wrap a normal core attribute
    private long holder = -1;
    private DefaultAttribute localAttribute;

    /* 
     * Construct an empty persistent attribute wrapper. The local attribute
     * will be set to a newly created DefaultAttribute.
     */
    public PersistentAttribute()
    {
        localAttribute = new DefaultAttribute();
        localAttribute.setPersistence(this);
    }

    /**
     * Construct a persistent attribute wrapper for the given local 
     * attribute, which can either be a newly created attribute or a DB-backed 
     * attribute.
     */
    public PersistentAttribute(DefaultAttribute localAttribute)
    {
        this.localAttribute = localAttribute;
        this.localAttribute.setPersistence(this);
    }

    public DefaultAttribute getLocalAttribute()
    {
        return localAttribute;
    }

    public long getHolder()
    {
        return holder;
    }

    public void setHolder(long holder)
    {
        this.holder = holder;
    }

    public String getName()
    {
        return localAttribute.getName();
    }

    public void setName(String name)
    {
        localAttribute.setName(name);
    }

    public String getValue()
    {
        return localAttribute.nullSafeGetValue();
    }

    public void setValue(String value)
    {
        localAttribute.setRawValue(value);
    }

    public String getScope()
    {
        return localAttribute.getScope();
    }

    public void setScope(String scope)
    {
        localAttribute.setScope(scope);
    }

    public int getFlags()
    {
        return localAttribute.getFlags();
    }

    public void setFlags(int flags)
    {
        localAttribute.assignFlags(flags);
    }
}
