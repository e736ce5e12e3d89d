/*
 * Identity and timestamps shared by stored rows. id stays null until Hibernate saves the entity.
 * New rows get equal createdAt and updatedAt, and for attributes a null createdAt marks a first
 * save.
 */
package net.teldator.union.persistence.union;

import java.util.Date;

/** Base class for all entities that are backed by the persitent datasource. */
public class PersistentEntity
{
    private Long id;
    private Date createdAt;
    private Date updatedAt;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt)
    {
        this.updatedAt = updatedAt;
    }    
}
