/*
 * Holds the LocalClient for client initialization, alongside the string attributes inherited from
 * ParameterMap; the client is null until setClient is called.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.LocalClient;

/**
 * Encapsulates context information.
 */
public class BasicClientContext extends ParameterMap implements ClientContext {

	private LocalClient client;
	

	@Override
	public LocalClient getClient() {
		return client;
	}

	
	public void setClient(LocalClient p_client) {
		client = p_client;
	}
	
}
