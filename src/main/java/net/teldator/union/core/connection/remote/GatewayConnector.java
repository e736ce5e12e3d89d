/*
 * Turns remote room events into server clients. While the gateway is running, each event yields a
 * RemoteConnector whose address is the event's node ID. If the shared LocalServer accepts that
 * connector, a client is created, marked remote and logged in under the event's PROP_USER_ID. The
 * context comes from initialize, which onInit reaches by casting its argument, and onShutdown
 * unregisters the gateway under that context's ID before clearing it.
 */
package net.teldator.union.core.connection.remote;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.connection.AbstractGateway;
import net.teldator.union.core.connection.BandwidthStatistics;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ServiceDefContext;
import net.teldator.union.core.event.RemoteRoomEvent;
import net.teldator.union.core.Union;

import org.apache.log4j.Logger;

/**
 * A gateway that creates connections to remote rooms.
 */
public class GatewayConnector extends AbstractGateway implements Gateway {
	private static Logger log = Logger.getLogger(GatewayConnector.class);
	/**
	 * Fetched once when the class loads, so Union must already hold its server at that point.
	 */
	private static LocalServer server = Union.getInstance().getServer();
	
	
	public void handleRoomEvent(RemoteRoomEvent p_roomEvent) {
		if (!m_isShutdown) {
			RemoteConnector connection = new RemoteConnector(this, p_roomEvent.getNodeID());
			// When the server refuses the connection nothing further happens and nothing is
			// logged.
			if (server.acceptConnection(connection)) {
				LocalClient client = server.createClient(connection);
				client.markRemote();
				if (p_roomEvent.getProperty("PROP_USER_ID") != null) {
					client.login(p_roomEvent.getProperty("PROP_USER_ID").toString(), "");
				}
				else {
					log.error("Remote client has no userID.");
				}
			}			
		}
		else {
			log.error("Cannot connect to gateway [" + context.getServiceDef().getId() + "].  Gateway not in RUNNING state.");
		}
	}


	@Override
	public BandwidthStatistics getBandwidthStatistics() {
		return null;
	}


	@Override
	public boolean isOpen() {
		return false;
	}


	@Override
	public void onStart() {}

	private ServiceDefContext context;


	@Override
	public ServiceDefContext getContext() {
		return context;
	}
	
	
	@Override
	public boolean initialize(ServiceDefContext p_context) {
		super.initialize(p_context);
		context = p_context;
		return true;
	}
	
	
	@Override
	public void onShutdown() {
		// The gateway ID comes from the context, so the context is cleared only after this call
		// and the log line below.
		Union.getInstance().getServer().removeGateway(context.getServiceDef().getId());
		super.onShutdown();
		log.warn("Gateway [" + context.getServiceDef().getId() + "] shutdown.");
		context = null;
	}
	
	
	@Override
	public boolean onInit(InitContext p_context) {
		return initialize((ServiceDefContext)p_context);
	}
	
}
