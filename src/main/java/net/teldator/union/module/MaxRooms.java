/*
 * Cancels room-creation requests while the server already holds at least the configured number of
 * rooms. init registers the handler by name without checking the limit, so a limit of zero or
 * below refuses every request.
 */
package net.teldator.union.module;

import net.teldator.union.api.Module;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.event.ServerEvent;

public class MaxRooms implements Module{
	
	private ModuleContext moduleContext;
	
	/**
	 * Maximum number of rooms to allow on this server.
	 */
	private int maxRooms;
	
	public boolean init(ModuleContext context) {
		this.moduleContext = context;
		context.getServer().addEventListener("ROOM_CREATE_REQUESTED", this, "onRoomCreateRequest");
		return true;
	}
	
	public void onRoomCreateRequest(ServerEvent event){
		// Serializes checks made through this module instance only.
		synchronized(this){
			if ((this.moduleContext.getServer().getNumRooms() >= this.maxRooms))
				event.preventDefault();
		}
	}

	public void shutdown() {
		moduleContext.getServer().removeEventListener("ROOM_CREATE_REQUESTED", this, "onRoomCreateRequest");
	}
	
}
