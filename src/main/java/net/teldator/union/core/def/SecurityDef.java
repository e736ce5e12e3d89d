/*
 * Holds security settings read from the configuration: remote client rules, kept in order, and
 * connect refusal recipients, kept as a set so repeats collapse. Getters return the live
 * collections, so a caller's changes show up here.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecurityDef {
	private List remoteClientRules;
	private Set connectRefusalRecipients;
	
	public SecurityDef() {
		remoteClientRules = new ArrayList();		
		connectRefusalRecipients = new HashSet();
	}
	
	public Set getConnectRefusalRecipients() {
		return connectRefusalRecipients;
	}

	public void addConnectRefusalRecipient(String recipient) {
		connectRefusalRecipients.add(recipient);
	}

	public void addRemoteClientRule(ClientRuleDef rule) {
		remoteClientRules.add(rule);
	}

	public List getRemoteClientRules() {
		return remoteClientRules;
	}
}
