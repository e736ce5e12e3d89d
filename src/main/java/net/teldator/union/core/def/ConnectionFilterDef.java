/*
 * Holds a filter type and a name-to-value attribute map, where a repeated name replaces the
 * earlier value; validate always returns null.
 */
package net.teldator.union.core.def;

import java.util.HashMap;
import java.util.Map;

public class ConnectionFilterDef {
	private String type;
	private Map attributes = new HashMap();
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	public Map getAttributes() {
		return attributes;
	}

	public String validate() {
		return null;
	}
}
