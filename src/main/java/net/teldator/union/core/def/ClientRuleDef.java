/*
 * Holds a remote client rule's action text and its roles in the order added; ServerConfig fills
 * the roles by splitting a comma list.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.List;

public class ClientRuleDef {
	private String action;
	private List roles;
	
	public ClientRuleDef()
	{
		roles = new ArrayList();		
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public List getRoles() {
		return roles;
	}

	public void addRole(String role) {
		roles.add(role);
	}
}
