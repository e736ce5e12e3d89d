/*
 * Refuses new connections once the server's client count reaches a configured ceiling, by
 * cancelling the CONNECTION event. init validates the limit and registers onConnection by method
 * name. shutdown unregisters it and depends on init having stored the context.
 */
package net.teldator.union.module;

import net.teldator.union.api.Module;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.event.ConnectionEvent;

import org.apache.log4j.Logger;

public class MaxClients implements Module {

	private static Logger log = Logger.getLogger(MaxClients.class);
	private ModuleContext moduleContext;
	
	/**
	 * Maximum number of clients to allow on this server.
	 */
	private int maxClients;

	public boolean init(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;

		// A negative limit fails init before the listener is registered. Zero passes and then
		// refuses every connection.
		if (maxClients < 0){
			log.error("Attribute [" + "MAX_CLIENTS"
					+ "] for MaxClients module must be an integer greater"
					+ " than or equal to 0.");				
			return false;
		}
		
		moduleContext.getServer().addEventListener("CONNECTION", this, "onConnection");
		
		return true;
	}
	
	public void onConnection(ConnectionEvent event){
		// The check is >=, so with a limit of 50 and 50 clients connected, the 51st connection is
		// refused.
		if (moduleContext.getServer().getNumClients() >= maxClients)
			event.preventDefault();
	}

	public void shutdown() {
		moduleContext.getServer().removeEventListener("CONNECTION", this, "onConnection");
	}


}
