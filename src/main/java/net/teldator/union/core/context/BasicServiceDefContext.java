/*
 * Carries the GatewayDef given at construction, plus inherited string attributes, and has no
 * setter to change it afterwards.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.def.GatewayDef;

/**
 * Optional context information passed when initializing a component.
 */
public class BasicServiceDefContext extends ParameterMap implements ServiceDefContext {

	private GatewayDef serviceDef;
	
	
	public BasicServiceDefContext(GatewayDef p_serviceDef) {
		serviceDef = p_serviceDef;
	}

	
	@Override
	public GatewayDef getServiceDef() {
		return serviceDef;
	}
	
	
}
