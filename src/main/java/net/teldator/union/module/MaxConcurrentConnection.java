package net.teldator.union.module;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.api.Module;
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
		
		this.moduleContext.getServer().addEventListener("CONNECTION", this, "onConnection");
		this.moduleContext.getServer().addEventListener("CLIENT_REMOVED", this, "onClientDisconnect");
		
		return true;
	}
	
	public void onConnection(ConnectionEvent event){
		// The key here is getReason(), but onClientDisconnect decrements by getAddress(). Both
		// must give the same value for counts to fall.
		Integer count = (Integer)this.connectionCounts.get(event.getReason());
		if(count == null){
			Integer newCount = 1;
			this.connectionCounts.put(event.getReason(), newCount);
		}else if (count.intValue() < this.maxConcurrent){
			Integer newCount = count.intValue() + 1;
			this.connectionCounts.put(event.getReason(), newCount);
		}else{
			// A refused connection is not added to the count.
			event.preventDefault();
		}
	}
	
	public void onClientDisconnect(ServerEvent event){
		Integer count = (Integer)this.connectionCounts.get(event.getClient().getAddress());
		// A null count means the client was never counted, so nothing changes.
		if(count != null){
			// At 1 the entry is removed instead of storing 0.
			if(count.intValue() > 1){
				Integer newCount = count.intValue() - 1;
				this.connectionCounts.put(event.getClient().getAddress(), newCount);
			}else{
				this.connectionCounts.remove(event.getClient().getAddress());
			}
		}
	}

	public void shutdown() {
		this.moduleContext.getServer().removeEventListener("CONNECTION", this, "onConnection");
		this.moduleContext.getServer().removeEventListener("CLIENT_REMOVED", this, "onClientDisconnect");
		// Cleared after both listeners are removed, so no event refills the map afterwards.
		this.connectionCounts.clear();
	}

}
