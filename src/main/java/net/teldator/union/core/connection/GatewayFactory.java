/*
 * Turns a gateway type string into a Gateway: six built-in names map to fixed implementations, and
 * any other string is treated as a class name to load and instantiate reflectively. Every failure
 * is logged and yields null, so callers must check the result.
 */
package net.teldator.union.core.connection;

import net.teldator.union.core.connection.protocol.NioGateway;
import net.teldator.union.core.connection.xmlsocket.XmlSocketGateway;
import net.teldator.union.core.connection.remote.GatewayConnector;

import org.apache.log4j.Logger;

/**
 * @private
 */
public class GatewayFactory
{
    private static Logger log = Logger.getLogger(GatewayFactory.class);
    
    public static final String FLASH_IO_TYPE = "flash:io";
    public static final String TCP_TYPE = "TCP";
    public static final String SECURE_TCP_TYPE = "SecureTCP";
    public static final String ADMIN_TYPE = "Admin";
    public static final String SECURE_ADMIN_TYPE = "SecureAdmin";
    public static final String REMOTE_CLIENT_TYPE = "RemoteClient";
    
    private GatewayFactory()
    {
        super();
    }
    
    public static Gateway createGateway(String type)
    {
        if(type == null)
        {
            log.error("Gateway type is null.  Gateway could not be created.");
            return null;
        }
        
        // Matching is exact and case-sensitive. The four NIO names differ only in the two
        // constructor flags: Admin types pass true first and Secure types pass true second.
        if(TCP_TYPE.equals(type))
            return new NioGateway(false, false);
        if(SECURE_TCP_TYPE.equals(type))
            return new NioGateway(false, true);
        if(ADMIN_TYPE.equals(type))
            return new NioGateway(true, false);
        if(SECURE_ADMIN_TYPE.equals(type))
            return new NioGateway(true, true);
        if(type.equals(FLASH_IO_TYPE))
            return new XmlSocketGateway();
        if(type.equals(REMOTE_CLIENT_TYPE))
            return new GatewayConnector();
        
        try
        {
            // Class.forName loads by fully qualified name. For newInstance to succeed, the class
            // must implement Gateway and have an accessible no-argument constructor.
            Class gatewayClass = Class.forName(type);
            if(Gateway.class.isAssignableFrom(gatewayClass))
                return (Gateway)gatewayClass.newInstance();
            else
                log.error("Given type [" + type + "] was not a built in type and was not a " +
                        "class that implemented " + Gateway.class.getName() + ".");
        }
        catch(ClassNotFoundException ex)
        {
            log.error("Gateway type [" + type + "] was not a built in type and was not a " +
            		"class that could be loaded.", ex);
        }
        catch(InstantiationException ex)
        {
            log.error("Gateway type [" + type + "] was not a built in type and was not a " +
            		"class that could be instantiated.", ex);
        }
        catch(IllegalAccessException ex)
        {
            log.error("Gateway type [" + type + "] was not a built in type and was not a " +
            		"class that could be accessed.", ex);
        }
        
        // Reached after a class that does not implement Gateway, or after any of the three caught
        // exceptions.
        return null;
    }
}
