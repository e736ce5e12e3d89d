package net.teldator.union.core.context;

import net.teldator.union.core.def.GatewayDef;

/**
 * Optional context information passed when initializing a component.
 */
public interface ServiceDefContext extends InitContext {
	public GatewayDef getServiceDef();
}
