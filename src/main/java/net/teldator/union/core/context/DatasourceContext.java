/*
 * Gives a datasource the server and an untyped attribute map; unlike the other context interfaces
 * here, it does not extend InitContext.
 */
package net.teldator.union.core.context;

import java.util.Map;

import net.teldator.union.api.Server;

/**
 * Encapsulates context information.
 */
public interface DatasourceContext {
	public Server getServer();
	public Map getAttributes();
}
