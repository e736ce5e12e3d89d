/*
 * Mutable holder for a server instance's class loader, name and ServerConfig, plus inherited
 * string attributes; each value is null until its setter runs. The ServerConfig is set and read
 * through the ModuleDef accessors.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.def.ServerConfig;

/**
 * Encapsulates an Server instance initialization parameters.
 */
public class ServerContext extends ParameterMap implements ServerInitContext {

	private ClassLoader classLoader;
	private String name;
	private ServerConfig moduleDef;
	

	public void setModuleDef(ServerConfig p_moduleDef) {
		moduleDef = p_moduleDef;
	}
	
	
	@Override
	public ServerConfig getModuleDef() {
		return moduleDef;
	}


	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}


	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	
	@Override
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}
	
}
