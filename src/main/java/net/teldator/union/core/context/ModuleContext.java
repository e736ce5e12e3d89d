/*
 * Initialization context giving a module the server, its room and an untyped attribute map.
 */
package net.teldator.union.core.context;

import java.util.Map;

import net.teldator.union.api.Room;
import net.teldator.union.api.Server;

/**
 * Encapsulates context information.
 */
public interface ModuleContext extends InitContext {
	public Server getServer();
	public Room getRoom();
	public Map getAttributes();
}
