package net.teldator.union.core.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds a room declaration: its room id, owner id, the module definitions attached to it and its
 * attribute definitions. ServerConfig builds one for each room element. readExternal must read the
 * fields in the same order writeExternal writes them: owner, room id, modules, attributes.
 */
public class RoomDef implements Externalizable {
	private String ownerID;
	private String roomID;
	private List modules;
	/**
	 * AttributeDef equality and hash use only the name, so adding a second attribute with an
	 * existing name leaves the first one and its value in place.
	 */
	private Set attributes;	
	
	public RoomDef() {
		roomID = "";
		modules = new ArrayList();
		attributes = new HashSet();
	}
	
	public RoomDef(String roomID) {
		this.roomID = roomID;
		modules = new ArrayList();
		attributes = new HashSet();
	}
		
	public void addModule(ModuleDef module) {
		modules.add(module);
	}	
	
	public void setModules(List modules) {
		this.modules = modules;
	}
	
	public List getRoomModules() {
		return modules;
	}
	
	public void addAttribute(AttributeDef attribute) {
		attributes.add(attribute);
	}
	
	public Set getAttributes() {
		return attributes;
	}
	
	public String getRoomID() {
		return roomID;
	}
	
	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}
	
	public String getOwnerID() {
		return ownerID;
	}
	
	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}
	
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		ownerID = in.readUTF();
		roomID = in.readUTF();
		modules = (ArrayList)in.readObject();
		attributes = (HashSet)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// A null owner is written as an empty string, so it reads back as "" rather than null.
		if(ownerID == null)
			out.writeUTF("");
		else
			out.writeUTF(ownerID);
		out.writeUTF(roomID);
		out.writeObject(modules);
		out.writeObject(attributes);
	}
}
