/*
 * Holds a gateway's id, type and attribute map; ServerConfig fills the map from each child
 * element's name and text, and the map is kept as given.
 */
package net.teldator.union.core.def;

import java.util.Map;

public class GatewayDef {
	private String id;
	private String type;
	private Map attributes;

	public String getId() {
		return id;
	}

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map getAttributes() {
		return attributes;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

}
