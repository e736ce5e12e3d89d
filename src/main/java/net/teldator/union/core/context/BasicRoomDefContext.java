package net.teldator.union.core.context;

import net.teldator.union.core.def.RoomDef;

/**
 * Optional context information passed when initializing a component.
 */
public class BasicRoomDefContext extends ParameterMap implements RoomDefContext {

	private RoomDef roomDef;
	
	
	public BasicRoomDefContext(RoomDef p_roomDef) {
		roomDef = p_roomDef;
	}

	
	@Override
	public RoomDef getRoomDef() {
		return roomDef;
	}
	
	
}
