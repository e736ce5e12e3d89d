/*
 * Stored account row: it is found by userID, holds the password and moderator flag, and is
 * attached to a UserAccount so later saves update the same row. Its id and timestamps come from
 * PersistentEntity.
 */
package net.teldator.union.persistence.union;

/** Represents a user account in the persistence datasource. */
public class PersistentAccount extends PersistentEntity
{
    private String userID;
    private String password;
    private boolean moderator;

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean getModerator()
    {
        return moderator;
    }

    public void setModerator(boolean moderator)
    {
        this.moderator = moderator;
    }
}
