/*
 * Stored room row, keyed by the room's fully qualified roomID, also holding the qualifier part and
 * the password. saveRoomAttribute creates it on the room's first saved attribute, and
 * loadRoomAttributes finds it and attaches it.
 */
package net.teldator.union.persistence.union;

/** Represents a room in the persistence datasource. */
public class PersistentRoom extends PersistentEntity
{
    private String roomID;
    private String roomQualifier;
    private String password;

    public String getRoomID()
    {
        return roomID;
    }

    public void setRoomID(String roomID)
    {
        this.roomID = roomID;
    }

    public String getRoomQualifier()
    {
        return roomQualifier;
    }

    public void setRoomQualifier(String roomQualifier)
    {
        this.roomQualifier = roomQualifier;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
