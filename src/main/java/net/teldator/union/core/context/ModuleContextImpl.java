/*
 * Supplies a module with one server shared by every instance, fetched from Union when the class
 * loads, plus a room and attribute map that stay null until their setters run. This attribute map
 * is separate from the string attributes inherited from ParameterMap, so getAttributes does not
 * see values given to setAttribute.
 */
package net.teldator.union.core.context;

import java.util.Map;

import net.teldator.union.api.Room;
import net.teldator.union.api.Server;
import net.teldator.union.core.Union;

/**
 * Encapsulates context information.
 */
public class ModuleContextImpl extends ParameterMap implements ModuleContext {
	private static Server server = Union.getInstance().getServer();
	
	private Room room;
	private Map attributes;
	
	
	@Override
	public Map getAttributes() {
		return attributes;
	}

	
	public void setAttributes(Map p_attributes) {
		attributes = p_attributes;
	}

	
	@Override
	public Room getRoom() {
		return room;
	}


	public void setRoom(Room room) {
		this.room = room;
	}


	@Override
	public Server getServer() {
		return server;
	}
	
	
}
