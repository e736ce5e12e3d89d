/*
 * Builds an "Admin" gateway definition from the context's ip and port parameters, asks the
 * kernel's server to create it, and holds the resulting connection until shutdown closes it.
 * onInit's boolean result reports whether creation succeeded.
 */
package net.teldator.union.core.admin;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.core.AbstractClientIO;
import net.teldator.union.core.Kernel;
import net.teldator.union.core.connection.Connection2;
import net.teldator.union.core.context.Context;
import net.teldator.union.core.def.GatewayDefinition;

import org.apache.log4j.Logger;

public class AdminGateway extends AbstractClientIO {
	
	private static Logger logger = Logger.getLogger(AdminGateway.class);
	private Connection2 connectionGateway;
	
	public boolean onInit(Context context) {
		GatewayDefinition config = new GatewayDefinition();
		config.setId("AdminGateway");
		config.setType("Admin");
		Map params = new HashMap();
		// The ip entry is added only when present, while port is always put, even when the context
		// returns null for it.
		if(context.getParameter("ip") != null)
			params.put("ip", context.getParameter("ip"));
		params.put("port", context.getParameter("port"));
		config.setParameters(params);
		try {
			connectionGateway = Kernel.getInstance().getServer().createGateway(config);
			return true;
		} catch(Exception ex) {
			logger.error("Could not create gateway for admin server.", ex);
			return false;
		} // end try/catch
	} // end method onInit
	
	public void onStart() {
		logger.warn("Admin Gateway Started.");
	} // end method onStart
	
	public void onShutdown() {
		logger.warn("Admin Server shutting down.");
		// The null check covers a failed onInit; clearing the field afterwards makes a second
		// shutdown do nothing.
		if(connectionGateway != null)
			connectionGateway.shutdown();
		connectionGateway = null;
		logger.warn("Admin Server shutdown.");
	} // end method onShutdown
} // end class AdminGateway
