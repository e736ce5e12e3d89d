/*
 * Read-only view of a connection's node ID, user ID, session key and gateway.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.connection.Gateway;

/**
 * Encapsulates context information.
 */
public interface ConnectionContext extends InitContext {
	public String getNodeId();
	public String getUserId();
	public String getSessionKey();
	public Gateway getConnection();
}
