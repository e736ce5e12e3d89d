/*
 * Opens a dedicated admin gateway when the component is initialised and shuts it down with the
 * server. onInit builds a gateway definition of type Admin from the ip and port init attributes
 * and asks the running server to create it. onShutdown releases that gateway.
 */
package net.teldator.union.core.admin;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.Union;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.def.GatewayDef;

import org.apache.log4j.Logger;

public class AdminServerModule extends BaseComponent {

    private static Logger logger = Logger.getLogger(AdminServerModule.class);


    private Gateway adminGateway;

    @Override
    public boolean onInit(InitContext context) {
        GatewayDef gatewayDef = new GatewayDef();
        gatewayDef.setId("AdminGateway");
        gatewayDef.setType("Admin");

        Map gatewayProperties = new HashMap();
        // ip is optional and copied only when set; port is always copied, as null when the
        // attribute is absent.
        if (context.getAttribute("ip") != null)
            gatewayProperties.put("ip", context.getAttribute("ip"));

        gatewayProperties.put("port", context.getAttribute("port"));
        gatewayDef.setAttributes(gatewayProperties);

        try {
            adminGateway = Union.getInstance().getServer().createGateway(gatewayDef);
        } catch (Exception ex) {
            logger.error("Could not create gateway for admin server.", ex);
            // Returning false reports a failed initialisation; adminGateway stays null, so
            // onShutdown skips it.
            return false;
        }
        return true;
    }

    @Override
    public void onStart() {
        logger.warn("Admin Gateway Started.");
    }


    @Override
    public void onShutdown() {
        logger.warn("Admin Server shutting down.");

        if (adminGateway != null)
            adminGateway.shutdown();

        adminGateway = null;
        logger.warn("Admin Server shutdown.");
    }


}
