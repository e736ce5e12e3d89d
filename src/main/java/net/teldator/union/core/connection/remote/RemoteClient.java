package net.teldator.union.core.connection.remote;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.context.ClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.upc.UPCMessage;

/**
 * Placeholder to represent a remote client.
 */
public class RemoteClient extends BaseComponent implements ClientConnection {

	@Override
	public void handleMessage(UPCMessage p_message) {

	}

	@Override
	public String getClientId() {
		return "RemoteClient";
	}

	@Override
	public LocalClient getClient() {
		return null;
	}

	@Override
	public void disconnect() {

	}


	@Override
	public void onStart() {}

	@Override
	public void onShutdown() {}

	@Override
	public boolean onInit(InitContext p_context) {
		ClientContext context = (ClientContext)p_context;
		return accept(context);
	}
	
	
	/**
	 * A callback to test whether a new client can be allowed to connect.
	 * Always returns true, by default. Override this method in your 
	 * RemoteClient subclass to implement per-connection security logic.
	 * 
	 * @return true if the connection should be allowed, false otherwise.
	 */
	public boolean accept(ClientContext p_context) { return true; }

}
