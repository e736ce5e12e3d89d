package net.teldator.union.core.context;

import net.teldator.union.core.def.ServerConfig;

/**
 * Encapsulates information about an Server instance.
 */
public interface ServerInitContext extends InitContext {
	public ClassLoader getClassLoader();
	public String getName();
	public ServerConfig getModuleDef();
}
