package net.teldator.union.core.context;

import net.teldator.union.core.def.RoomDef;

/**
 * Optional context information passed when initializing a component.
 */
public interface RoomDefContext extends InitContext {
	public RoomDef getRoomDef();
}
