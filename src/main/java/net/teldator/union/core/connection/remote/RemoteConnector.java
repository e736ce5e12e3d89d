package net.teldator.union.core.connection.remote;

import net.teldator.union.core.connection.AbstractConnection;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.connection.Gateway;

/**
 * Represents a connect-to-remote-room connection.
 */
public class RemoteConnector extends AbstractConnection {

	private String address;
	
	/**
	 * Instantiate a new remote connector.
	 * @param p_gateway A reference to the parent of this connector.
	 * @param p_address The address of the remote instance.
	 */
	public RemoteConnector(Gateway p_gateway, String p_address) {
		super(p_gateway);
		address = p_address;
	}


	@Override
	public ClientConnection createClient() throws Exception {
		return new RemoteClient();
	}

	
	@Override
	public String getAddress() {
		return address;
	}


	@Override
	public boolean isReady() {
		return true;
	}

}
