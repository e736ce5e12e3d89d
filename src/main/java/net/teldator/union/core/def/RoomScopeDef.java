/*
 * Holds a room id and the set of names listed under it; a repeated name is stored only once.
 */
package net.teldator.union.core.def;

import java.util.HashSet;
import java.util.Set;

public class RoomScopeDef {
	private String id;
	private Set names;
	
	public RoomScopeDef() {
		names = new HashSet();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Set getNames() {
		return names;
	}
	public void addName(String name) {
		names.add(name);
	}
}
