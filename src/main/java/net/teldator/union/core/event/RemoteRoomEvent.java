/*
 * Remote event that names a node and a room, with optional properties and an optional attribute,
 * and is written and read by hand through Externalizable. writeExternal and readExternal must keep
 * the same field order: node ID, room ID, a flag then the properties map, and a flag then the
 * attribute's own external form.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.DefaultAttribute;

/**
 * This event is sent between Unionites about their remote rooms.
 * It is used in communication so that one Unionite
 * knows that a remote one has a particular room.
 *
 */
public class RemoteRoomEvent 
extends BaseEvent
implements Externalizable, RemoteEvent
{
	public static final String ADD_SLAVE_ROOM = "ADD_SLAVE_ROOM";
	public static final String REMOVE_SLAVE_ROOM = "REMOVE_SLAVE_ROOM";
	
	private String 			 nodeID;
	private String 			 roomID;
	private DefaultAttribute  attribute;
	
	/**
	 * Externalizable deserialization builds the object with this public no-argument constructor
	 * before it calls readExternal.
	 */
	public RemoteRoomEvent() {}
	
	public RemoteRoomEvent(String i_nodeID, String i_roomID) {
		this(i_nodeID, i_roomID, null);
	}
	
	public RemoteRoomEvent(String i_nodeID, String i_roomID, Map i_properties) {
		this(i_nodeID, i_roomID, i_properties, null);
	}
	
	public RemoteRoomEvent(String i_nodeID, String i_roomID, Map i_properties, Attribute i_attribute) {
		super(i_properties);
		nodeID = i_nodeID;
		roomID = i_roomID;
		// Because of this cast, any attribute passed in must be a DefaultAttribute or null;
		// otherwise a ClassCastException is thrown here.
		attribute = (DefaultAttribute) i_attribute;
	}
	
	public String getNodeID() {
		return nodeID;
	}
	
	public String getRoomID() {
		return roomID;
	}
	
	public DefaultAttribute getAttribute() {
		return attribute;
	}
	
	public String toString() {
		if (attribute == null) return "Attribute [null]";
		return "Attribute [" + attribute.getName() + "]";
	}

	/**
	 * Read the contents of this object.
	 */
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		nodeID = in.readUTF();
		roomID = in.readUTF();
		// Each boolean marks whether the next value was written, so a null map or attribute
		// round-trips as null and no value is written for it.
		if (in.readBoolean()) properties = (Map) in.readObject();
		if (in.readBoolean()) {
			attribute = new DefaultAttribute();
			attribute.readExternal(in);
		}
	}
	
	/**
	 * Write the contents of this object.
	 */
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		out.writeUTF(nodeID);
		out.writeUTF(roomID);
		if (properties != null) {
			out.writeBoolean(true);
			out.writeObject(properties);
		}
		else out.writeBoolean(false);
		if (attribute != null) {
			out.writeBoolean(true);
			attribute.writeExternal(out);
		}
		else out.writeBoolean(false);
	}

}
