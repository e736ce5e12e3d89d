/*
 * Holds cluster settings read from the configuration: the affinity address and duration, a gateway
 * endpoint, retry interval and duration, and the node endpoints. Durations and intervals stay as
 * the raw text, and nothing here parses or checks them. Getters return the stored objects
 * themselves.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.List;

public class ClusterDef {
	private String affinityAddress;
	private String affinityDuration;
	private Endpoint gateway;
	/**
	 * Node endpoints in the order added; this is a List, so repeated endpoints are all kept.
	 */
	private List nodes;
	private String retryInterval;
	private String retryDuration;
	
	public ClusterDef() {
		nodes = new ArrayList();
	}

	public String getAffinityAddress() {
		return affinityAddress;
	}
	
	public void setAffinityAddress(String affinityAddress) {
		this.affinityAddress = affinityAddress;
	}
	
	public void setGateway(Endpoint gateway) {
		this.gateway = gateway;
	}

	public String getAffinityDuration() {
		return affinityDuration;
	}

	public void setAffinityDuration(String affinityDuration) {
		this.affinityDuration = affinityDuration;
	}
	
	public void addNode(Endpoint node) {
		nodes.add(node);
	}	

	public Endpoint getGateway() {
		return gateway;
	}
	
	public void setRetryInterval(String retryInterval) {
		this.retryInterval = retryInterval;
	}
	
	public List getNodes() {
		return nodes;
	}

	public void setRetryDuration(String retryDuration) {
		this.retryDuration = retryDuration;
	}

	public String getRetryInterval() {
		return retryInterval;
	}

	public String getRetryDuration() {
		return retryDuration;
	}
}
