/*
 * Returns one server shared by every instance, fetched from Union when the class loads. Its
 * attribute map stays null until setAttributes is called, and the map reference is stored as
 * given, not copied.
 */
package net.teldator.union.core.context;

import java.util.Map;

import net.teldator.union.api.Server;
import net.teldator.union.core.Union;

/**
 * Encapsulates context information.
 */
public class DatasourceContextImpl implements DatasourceContext {
	private static Server server = Union.getInstance().getServer();
	
	private Map attributes;
	
	
	@Override
	public Map getAttributes() {
		return attributes;
	}

	
	public void setAttributes(Map p_attributes) {
		attributes = p_attributes;
	}

	
	@Override
	public Server getServer() {
		return server;
	}
	
	
}
