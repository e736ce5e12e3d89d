package net.teldator.union.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates context information.
 */
public class ParameterMap implements InitContext {

	private Map attributes;
	
	
	@Override
	public String getAttribute(String p_name) {
		// attributes are created lazily on the first setAttribute call
		if (attributes == null) return null;
		return (String)attributes.get(p_name);
	}
	
	
	public void setAttribute(String p_name, String p_value) {
		if (attributes == null) attributes = new HashMap();
		attributes.put(p_name, p_value);
	}
	
}
