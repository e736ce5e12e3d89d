package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * This event is sent between Unionites when remote rooms are created or
 * removed.  It is used in communication so that one Unionite
 * knows that a remote one has a particular room.
 */
public class RemoteServerEvent
extends BaseEvent
implements Externalizable, RemoteEvent
{	
	public static final String REMOTE_ROOM_CREATED    = "REMOTE_ROOM_CREATED";
	public static final String REMOTE_ROOM_REMOVED = "REMOTE_ROOM_REMOVED";

	public static final String PROP_ROOMDEF = "ROOMDEF";

	private String nodeID;
	private String roomID;
	
	public RemoteServerEvent() {}
	
	public RemoteServerEvent(String i_nodeID, String i_roomID) {
		this(i_nodeID, i_roomID, null);
	}
	
	public RemoteServerEvent(String i_nodeID, String i_roomID, Map i_properties) {
		super(i_properties);
		nodeID = i_nodeID;
		roomID = i_roomID;
	}

	public String getNodeID() {
		return nodeID;
	}

	public String getRoomID() {
		return roomID;
	}
	
	public String toString() {
		return "";
	}

	/**
	 * Read the contents of this object.
	 */
	
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		nodeID = in.readUTF();
		roomID = in.readUTF();
		properties = (Map) in.readObject();
	}	

	/**
	 * Write the contents of this object.
	 */
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		out.writeUTF(nodeID);
		out.writeUTF(roomID);
		out.writeObject(properties);
	}

}
