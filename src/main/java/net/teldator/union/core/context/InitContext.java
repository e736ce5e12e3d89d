package net.teldator.union.core.context;

/**
 * Optional context information passed when initializing a component.
 */
public interface InitContext {
	public String getAttribute(String p_name);
}
