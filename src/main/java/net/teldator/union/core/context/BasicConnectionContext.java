/*
 * Mutable holder for a connection's node ID, user ID, session key and gateway, plus inherited
 * string attributes. Each value is null until its setter runs, and the setters can replace values
 * at any time.
 */
package net.teldator.union.core.context;

import net.teldator.union.core.connection.Gateway;

/**
 * Encapsulates context information.
 */
public class BasicConnectionContext extends ParameterMap implements ConnectionContext {

	private String nodeId;
	private String userId;
	private String sessionKey;
	private Gateway connection;


	@Override
	public String getNodeId() {
		return nodeId;
	}


	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}


	@Override
	public String getUserId() {
		return userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	@Override
	public Gateway getConnection() {
		return connection;
	}


	public void setConnection(Gateway connection) {
		this.connection = connection;
	}

	
	@Override
	public String getSessionKey() {
		return sessionKey;
	}


	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	
}
