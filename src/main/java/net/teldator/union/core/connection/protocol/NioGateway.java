/*
 * Sets up and runs one TCP listening gateway on an Apache MINA NioSocketAcceptor. initialize reads
 * the service definition's attributes (port, policy file, tcp_nodelay, TLS keystore, bind IP) and
 * builds the acceptor's filter chain, an optional SSL filter followed by the codec. It also sets a
 * 30-second idle time and installs a GatewayIoHandler. It logs and returns false at the first bad
 * setting. onStart binds the acceptor using the address and port resolved by initialize, so
 * initialize must succeed first. onShutdown disposes of the acceptor and removes the gateway from
 * the server. Bandwidth and diagnostic reports are read from the acceptor's live statistics.
 */
package net.teldator.union.core.connection.protocol;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import net.teldator.union.core.Union;
import net.teldator.union.core.connection.AbstractGateway;
import net.teldator.union.core.connection.BandwidthStatistics;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.context.ServiceDefContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.util.ReloadableFile;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

// This version uses Apache MINA as the asynchronous IO framework that is responsible for handling the underlying IO operations
public class NioGateway extends AbstractGateway implements Gateway
{
    private static Logger logger = Logger
	    .getLogger(net.teldator.union.core.connection.protocol.NioGateway.class);

    /**
     * Set by the constructor and returned as is by isOpen.
     */
    private boolean admin = false;
    private ServiceDefContext gatewayContext;
    /**
     * Stays null when no IP attribute is given, which makes onStart bind to every local address.
     */
    private InetAddress address;
    private Integer port;

    /**
     * Created in initialize and set to null in onShutdown; the statistics and diagnostic methods
     * need it non-null.
     */
    private SocketAcceptor acceptor;
    
    // Policy file served by this gateway.
    private ReloadableFile policy;
    
    private GatewayIoHandler handler;
    
    /**
     * Enables the SSL filter and is passed to ConnectionCodecFactory.
     */
    private boolean tls;
    
    private static final String IP_KEY = "ip";
    private static final String PORT_KEY = "port";
    private static final String POLICY_FILE_KEY = "policy_file";
    
    private static final String TCP_NODELAY_KEY = "tcp_nodelay";
    
    // Key used in gateway context to access the gateway origin whitelist.
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN_KEY = "access_control_allow_origin";

    public NioGateway(boolean admin, boolean tls)
    {
        this.admin = admin;
        this.tls = tls;
    }

    @Override
    public boolean isOpen()
    {
        return admin;
    }

    @Override
    public ServiceDefContext getContext()
    {
        return gatewayContext;
    }
    
    public byte[] getPolicyBytes()
    {
    	// policy is null after onShutdown and is only set once initialize gets past the port
    	// check.
    	return policy.getBytes();
    }
    public String getPolicyString()
    {
    	return policy.getText();
    }
    
    // Based on bandwidth statistics of the Apache Mina acceptor
    @Override
    public BandwidthStatistics getBandwidthStatistics()
    {
	IoServiceStatistics stats = acceptor.getStatistics();
	// Refreshes MINA's throughput figures at the current time, so the interval values read below
	// are current.
	stats.updateThroughput(System.currentTimeMillis());

	BandwidthStatistics result = new BandwidthStatistics();
	result.setReadBytes(stats.getReadBytes());
	result.setWrittenBytes(stats.getWrittenBytes());
	// Elapsed time keeps its fraction of a second. For example, 90,500 ms since start counts
	// as 90.5 s, so 9,050,000 bytes averages 100,000 bytes per second.
	result.setAverageReadBytes(stats.getReadBytes()
		/ ((System.currentTimeMillis() - m_startTime) / 1000.0));
	result.setAverageWrittenBytes(stats.getWrittenBytes()
		/ ((System.currentTimeMillis() - m_startTime) / 1000.0));
	result.setIntervalReadBytes(stats.getReadBytesThroughput());
	result.setIntervalWrittenBytes(stats.getWrittenBytesThroughput());
	result.setMaxIntervalReadBytes(stats.getLargestReadBytesThroughput());
	result.setMaxIntervalWrittenBytes(stats
		.getLargestWrittenBytesThroughput());
	
	// Apache Mina specific statistics
	result.setScheduledWriteBytes(stats.getScheduledWriteBytes());
	return result;
    }
    
    /**
     * Builds key and trust stores from the given files and returns an SSLContext, or null if any
     * step throws; the failure is logged as a warning.
     */
    private SSLContext createSslContext(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword)
    {
	SSLContext result = null;
	
	try {
		KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
		keyStoreFactory.setDataFile(new File(keyStorePath));
		keyStoreFactory.setPassword(keyStorePassword);
	
		KeyStoreFactory trustStoreFactory = new KeyStoreFactory();
		trustStoreFactory.setDataFile(new File(trustStorePath));
		trustStoreFactory.setPassword(trustStorePassword);
	
		SslContextFactory cf = new SslContextFactory();
		cf.setKeyManagerFactoryKeyStore(keyStoreFactory.newInstance());
		cf.setTrustManagerFactoryKeyStore(trustStoreFactory.newInstance());
		// The key store password also unlocks the private keys inside it.
		cf.setKeyManagerFactoryKeyStorePassword(keyStorePassword);
		// Both manager factories use the JVM's default algorithms.
		cf.setTrustManagerFactoryAlgorithmUseDefault(true);
		cf.setKeyManagerFactoryAlgorithmUseDefault(true);
	
		result = cf.newInstance();
	}
	catch (Exception ex)
	{
		logger.warn("Exception setting up SSLContext.", ex);
	}
	
	return result;
    }

    @Override
    public boolean initialize(ServiceDefContext context)
    {
        super.initialize(context);
        this.gatewayContext = context;

        // Only presence is checked here; whether the port is numeric is checked near the end.
        if (gatewayContext.getServiceDef().getAttributes().get(PORT_KEY) == null)
        {
            logger.error("Invalid port for Gateway ["
        	    + gatewayContext.getServiceDef().getId() + "]");
            return false;
        }

        if (gatewayContext.getServiceDef().getAttributes().get(POLICY_FILE_KEY) == null)
        {
        	// The default is written back into the attributes so the lookup just below, and later
        	// readers, see "policy.xml".
        	context.getServiceDef().getAttributes()
        		.put(POLICY_FILE_KEY, "policy.xml");
            logger
                    .warn("POLICY_FILE attribute missing for gateway ["
                            + gatewayContext.getServiceDef().getId() + "].  Using default [policy.xml].");
        }
        
        policy = new ReloadableFile((String) gatewayContext.getServiceDef().getAttributes().get(POLICY_FILE_KEY), 15000);
        // Null bytes mean the policy file could not be loaded, and the gateway refuses to start.
        if (policy.getBytes() == null)
        {
            logger
                    .warn("Could not create a Policy File for Gateway ["
                            + gatewayContext.getServiceDef().getId() + "].");
            return false;
        }
        
        // Configure MINA acceptor
        acceptor = new NioSocketAcceptor();
        // Lets the port be bound again while old sockets on it are still closing.
        acceptor.setReuseAddress(true);

        // set tcp_nodelay if needed
        String tcpNoDelay = (String) gatewayContext.getServiceDef().getAttributes().get(TCP_NODELAY_KEY);
        if (tcpNoDelay != null)
        {
            // Only lowercase "true" or "false" is accepted; "TRUE" fails initialization. A missing
            // attribute leaves MINA's default.
            if (!"true".equals(tcpNoDelay) && !"false".equals(tcpNoDelay))
            {
                logger.error("Gateway [" + gatewayContext.getServiceDef().getId()
                        + "] attribute [" + TCP_NODELAY_KEY
                        + "] must be either [true] or [false] but was ["
                        + tcpNoDelay + "].");
                return false;
            }
            acceptor.getSessionConfig().setTcpNoDelay("true".equals(tcpNoDelay));
            logger.info("Gateway [" + gatewayContext.getServiceDef().getId()
                    + "] setting TCP_NODELAY to [" + tcpNoDelay + "]");
        }
        
        // Configure gateway SSL if enabled
        if (tls)
        {
        	try {
        		String ks = (String) gatewayContext.getServiceDef().getAttributes().get("keystore_file");
        		String ksp = (String) gatewayContext.getServiceDef().getAttributes().get("keystore_password");
        		
        		// TLS needs both a keystore file and a password; either one missing or empty stops
        		// initialization.
        		if (ks == null || ks.length() == 0)
        		{
        			logger.error("The attribute [keystore_file] must be set when using TLS.");
        			return false;
        		}
        		
        		if (ksp == null || ksp.length() == 0)
        		{
        			logger.error("The attribute [keystore_password] must be set when using TLS.");
        			return false;
        		}
        		
        		// The same file and password serve as both key store and trust store.
        		SSLContext ctx = createSslContext(ks, ksp, ks, ksp);
        		if (ctx == null)
        			return false;
        		SslFilter sslFilter = new SslFilter(ctx);
        		// Added before the codec, so inbound bytes are decrypted before they are decoded.
        		acceptor.getFilterChain().addLast("sslFilter", sslFilter);
        		
        		// Remove that keystore password now that it's registered
        		gatewayContext.getServiceDef().getAttributes().remove("keystore_password");
        	} catch (Exception ex)
        	{
        		logger.error("Error setting up SSL filter.", ex);
        		return false;
        	}
        }
        
        // Create codecs
        try {
            // The codec is told whether TLS is on.
            acceptor.getFilterChain().addLast("codec",
        	    new ProtocolCodecFilter(new ConnectionCodecFactory(tls)));
        } catch (Exception ex)
        {
           logger.error("Exception creating codecs for gateway ["+gatewayContext.getServiceDef().getId()+"].", ex);
           return false;
        }
        
        // Sessions go idle after 30 seconds without I/O
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 30);

        // Resolve the bind address, if specified 
        try
        {
	        // A missing or blank IP is stored back as "" and address stays null; otherwise the
	        // trimmed value is resolved, and a host name works too.
	        if (gatewayContext.getServiceDef().getAttributes().get(IP_KEY) != null
	        	&& !"".equals(((String) gatewayContext.getServiceDef().getAttributes().get(IP_KEY))
        			.trim()))
	        {
        		address = InetAddress.getByName(((String) gatewayContext.getServiceDef().getAttributes().get(IP_KEY)).trim());
	        } else
	        {
	        	context.getServiceDef().getAttributes().put(IP_KEY, "");
	        }
        } catch (UnknownHostException ex)
        {
            logger.error("Error resolving IP address for Gateway ["
                    + gatewayContext.getServiceDef().getId() + "]");
            return false;
        }

        try
        {
        	// A non-numeric port such as "80a" ends initialization with an error.
        	port = new Integer((String) gatewayContext.getServiceDef().getAttributes().get(PORT_KEY));
        } catch (NumberFormatException ex)
        {
            logger.error("PORT for Gateway ["
                    + gatewayContext.getServiceDef().getId() + "] must be a valid number.");
            return false;
        }

        // Created last: the handler reads the origin attribute through getContext, which is only
        // set above.
        handler = new GatewayIoHandler(this);
        acceptor.setHandler(handler);

        return true;
    }

    @Override
    public void onStart()
    {
    	if (address != null)
    	{
		    try
		    {
		    	// Bind failures are logged, not thrown, so onStart returns normally and leaves the
		    	// gateway unbound.
		    	acceptor.bind(new InetSocketAddress(address, port));
		    	logger.warn("Gateway [" + gatewayContext.getServiceDef().getId()
			        + "] bound to port [" + port + "] on local IP address ["
			        + address.getHostAddress() + "]");
		    } catch (BindException ex)
		    {
		        logger
			    .fatal("Gateway ["
				    + gatewayContext.getServiceDef().getId()
				    + "] could not be started because the address was already in use. Union Server might already be running on the specified port, or the port might be in use by another process such as a webserver (often the case when attempting to start Union Server on port 80).",
				    ex);
		    } catch (IOException ex)
		    {
		        logger.error("Error binding address for NIO Gateway ["
			        + gatewayContext.getServiceDef().getId() + "].", ex);
		    }
    	} else
    	{
		    try
		    {
		    	// Here a port already in use (BindException) falls into the IOException branch and
		    	// is logged at error level, not fatal.
		    	acceptor.bind(new InetSocketAddress(port));
		    	logger.warn("Gateway [" + gatewayContext.getServiceDef().getId()
			        + "] bound to port [" + port + "] on all local IP addresses.");
		    } catch (IOException ex)
		    {
		        logger.error("Error binding address for NIO Gateway ["
			        + gatewayContext.getServiceDef().getId() + "].", ex);
		    }
    	}
    }

    @Override
    public void onShutdown()
    {
    	// After this, getPolicyBytes, getBandwidthStatistics and runDiagnostic fail, because
    	// policy and acceptor are null.
    	policy = null;
    	acceptor.dispose();
    	acceptor.unbind();
    	acceptor = null;

        // Remove the gateway from the server.
        Union.getInstance().getServer().removeGateway(
                gatewayContext.getServiceDef().getId());
        super.onShutdown();
        logger.warn("Gateway [" + gatewayContext.getServiceDef().getId()
                + "] shutdown.");
    }
    
    @Override
    public void runDiagnostic(DiagnosticWriter writer)
    {
    	writer.writeObjectStart("Gateway [" + gatewayContext.getServiceDef().getId() + "]");
    	super.runDiagnostic(writer);
    	
    	// Reports acceptor state and bound addresses, then the counters of each managed session in
    	// turn, keyed by session id.
    	writer.write("Is Active", acceptor.isActive());
    	writer.write("Activation Time", acceptor.getActivationTime());
    	Set localAddresses = acceptor.getLocalAddresses();
    	for (Iterator iter = localAddresses.iterator(); iter.hasNext();)
    	{
    		SocketAddress address = (SocketAddress) iter.next();
    		writer.write("Local Address", address.toString());
    	}
    	writer.write("Current Session Count", acceptor.getManagedSessionCount());
    	writer.write("Sessions");
    	Map sessions = acceptor.getManagedSessions();
    	Set sessionKeys = sessions.keySet();
    	for (Iterator iter = sessionKeys.iterator(); iter.hasNext();)
    	{
    		Long id = (Long) iter.next();
    		IoSession s = (IoSession) sessions.get(id);
    		writer.write("Session ID", id.longValue());
    		writer.write("Creation Time", s.getCreationTime());
    		writer.write("Messages Read", s.getReadMessages());
    		writer.write("Bytes Read", s.getReadBytes());
    		writer.write("Messages Written", s.getWrittenMessages());
    		writer.write("Bytes Written", s.getWrittenBytes());
    		writer.write("Scheduled Write Messages", s.getScheduledWriteMessages());
    		writer.write("Scheduled Write Bytes", s.getScheduledWriteBytes());
    		writer.write("Is Closing", s.isClosing());
    		writer.write("Last I/O Time", s.getLastIoTime());
    	}
    	writer.writeObjectEnd("Gateway [" + gatewayContext.getServiceDef().getId() + "]");
    }

    @Override
    public boolean onInit(InitContext context)
    {
        // The context must be a ServiceDefContext or the cast throws.
        return initialize((ServiceDefContext) context);
    }
}
