/*
 * Initialization context that exposes the LocalClient being set up.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.LocalClient;

/**
 * Encapsulates context information.
 */
public interface ClientContext extends InitContext {
	public LocalClient getClient();
}
