/*
 * Holds one client's id, address, session id and gateway as plain fields alongside whatever
 * ParameterMap holds; each setter stores its argument unchecked, so a field stays null until it is
 * set.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.connection.Gateway;

/**
 * The context a LocalClient is initialised with: its id, address, session id and gateway.
 */
public class DefaultClientContext extends ParameterMap {
	private String clientID;
	private String address;
	private String sessionID;
	private Gateway gateway;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String p_clientID) {
		clientID = p_clientID;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String p_address) {
		address = p_address;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String p_sessionID) {
		sessionID = p_sessionID;
	}

	public Gateway getGateway() {
		return gateway;
	}

	public void setGateway(Gateway p_gateway) {
		gateway = p_gateway;
	}
}
