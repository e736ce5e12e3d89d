/*
 * Startup context exposing the Union instance and its AdminConfig.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.Union;
import net.teldator.union.core.def.AdminConfig;

/**
 * Represents information passed at startup.
 */
public interface ConfigContext extends InitContext {
	public Union getServer();
	public AdminConfig getServerDef();
}
