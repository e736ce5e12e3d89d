/*
 * Initialization context exposing a ClusterDef.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.def.ClusterDef;

/**
 * Encapsulates context information.
 */
public interface DefinitionContext extends InitContext {
	public ClusterDef getDefinition();
}
