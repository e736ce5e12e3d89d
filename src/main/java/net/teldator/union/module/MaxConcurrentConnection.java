package net.teldator.union.module;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.teldator.union.api.Module;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.event.ConnectionEvent;
import net.teldator.union.core.event.ServerEvent;

import org.apache.log4j.Logger;

/**
 * Limits the number of concurrent connections
 * from a single address to the server.
 */
public class MaxConcurrentConnection implements Module {

	private static Logger log = Logger.getLogger(MaxConcurrentConnection.class);
	
	private ModuleContext moduleContext;
	
	/**
	 * Maps an address key to its Integer count of open connections. An entry is removed rather
	 * than kept at zero.
	 */
	private Map connectionCounts;
	
	/**
	 * The connections counted in connectionCounts. Each is uncounted once: when it closes, or when
	 * its client is removed (a connection may end without a client, and a gateway may not report
	 * the close).
	 */
	private Set countedConnections;
	
	/**
	 * Maximum number of concurrent connections for a
	 * given address.
	 */
	private int maxConcurrent = 1;

	public boolean init(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;
		
		// The default of 1 allows one connection per address.
		if (this.maxConcurrent < 1){
			log.error("Attribute [" + "MAX"
					+ "] for MaxConcurrentConnection module must be an integer greater"
					+ " than 0.");
			return false;
		}
		
		this.connectionCounts = new HashMap();
		this.countedConnections = Collections.synchronizedSet(new HashSet());
		
		this.moduleContext.getServer().addEventListener("CONNECTION", this, "onConnection");
		this.moduleContext.getServer().addEventListener("CONNECTION_CLOSED", this, "onConnectionClosed");
		this.moduleContext.getServer().addEventListener("CLIENT_REMOVED", this, "onClientDisconnect");
		
		return true;
	}
	
	public void onConnection(ConnectionEvent event){
		// The key here is getReason(), but onClientDisconnect decrements by getAddress(). Both
		// must give the same value for counts to fall.
		Integer count = (Integer)this.connectionCounts.get(event.getReason());
		if(count == null){
			this.connectionCounts.put(event.getReason(), 1);
			this.countedConnections.add(event.getConnection());
		}else if (count.intValue() < this.maxConcurrent){
			this.connectionCounts.put(event.getReason(), count.intValue() + 1);
			this.countedConnections.add(event.getConnection());
		}else{
			// A refused connection is not added to the count.
			event.preventDefault();
		}
	}
	
	public void onConnectionClosed(ConnectionEvent event){
		// A connection refused here was never counted; one already uncounted by its client is skipped.
		if(!this.countedConnections.remove(event.getConnection()))
			return;
		Integer count = (Integer)this.connectionCounts.get(event.getReason());
		if(count.intValue() > 1){
			this.connectionCounts.put(event.getReason(), count.intValue() - 1);
		}else{
			this.connectionCounts.remove(event.getReason());
		}
	}
	
	public void onClientDisconnect(ServerEvent event){
		// Skipped if the client's connection was uncounted when it closed.
		if(!this.countedConnections.remove(((LocalClient)event.getClient()).getConnection()))
			return;
		Integer count = (Integer)this.connectionCounts.get(event.getClient().getAddress());
		// A null count means the client was never counted, so nothing changes.
		if(count != null){
			// At 1 the entry is removed instead of storing 0.
			if(count.intValue() > 1){
				this.connectionCounts.put(event.getClient().getAddress(), count.intValue() - 1);
			}else{
				this.connectionCounts.remove(event.getClient().getAddress());
			}
		}
	}

	public void shutdown() {
		this.moduleContext.getServer().removeEventListener("CONNECTION", this, "onConnection");
		this.moduleContext.getServer().removeEventListener("CONNECTION_CLOSED", this, "onConnectionClosed");
		this.moduleContext.getServer().removeEventListener("CLIENT_REMOVED", this, "onClientDisconnect");
		// Cleared after the listeners are removed, so no event refills them afterwards.
		this.connectionCounts.clear();
		this.countedConnections.clear();
	}

}
