/*
 * Carries the ClusterDef given at construction, with string attributes inherited from
 * ParameterMap; there is no setter, so the definition stays fixed after creation.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.def.ClusterDef;

/**
 * Encapsulates context information.
 */
public class BasicDefinitionContext extends ParameterMap implements DefinitionContext {

	private ClusterDef definition;
	

	public BasicDefinitionContext(ClusterDef p_definition) {
		definition = p_definition;
	}
	
	
	@Override
	public ClusterDef getDefinition() {
		return definition;
	}
	
	
}
