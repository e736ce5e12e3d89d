/*
 * Mutable holder for the Union instance and its AdminConfig passed at startup, plus inherited
 * string attributes; both stay null until their setters are called.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.Union;
import net.teldator.union.core.def.AdminConfig;

/**
 * Represents information passed at startup.
 */
public class StartupContext extends ParameterMap implements ConfigContext {

	private Union server;
	private AdminConfig serverDef;

	
	@Override
	public Union getServer() {
		return server;
	}

	
	public void setServer(Union p_server) {
		server = p_server;
	}

	
	@Override
	public AdminConfig getServerDef() {
		return serverDef;
	}

	
	public void setServerDef(AdminConfig p_serverDef) {
		serverDef = p_serverDef;
	}

}
