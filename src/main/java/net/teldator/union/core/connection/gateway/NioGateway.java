/*
 * Configures and runs one listening TCP endpoint built on MINA's NioSocketAcceptor. configure,
 * reached through onInit, reads the gateway's attribute map: it requires a port, loads a policy
 * file, applies TCP_NODELAY, adds an SSL filter when TLS is on, adds a ProtocolCodecFilter from
 * GatewayCodecFactory, sets a 15-second idle time, and installs a NioGatewayHandler. onStart binds
 * the acceptor, onShutdown disposes it and removes the gateway from the local server, and
 * getStatistics and runDiagnostic report on the acceptor and its sessions. onStart depends on the
 * acceptor, port and bind address that a successful configure leaves behind.
 */
package net.teldator.union.core.connection.gateway;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.teldator.union.core.Kernel;
import net.teldator.union.core.connection.BaseConnection2;
import net.teldator.union.core.connection.Connection2;
import net.teldator.union.core.connection.ConnectionStatistics;
import net.teldator.union.core.context.Context;
import net.teldator.union.core.context.GatewayContext;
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

/**
 * Waits and accepts new socket connections directed at Union.  Once it 
 * accepts a connection it alocates a {@link ClientConnection} to handle
 * the session.
 */
public class NioGateway extends BaseConnection2 implements Connection2 {

    /** Logger */
    private static Logger logger = Logger.getLogger(NioGateway.class);

    /** Flag for whether or not Gateway is enabled */
    private boolean enabled = false;

    /** Context for this Gateway instance */
    private GatewayContext context;

    /** IP address to bind of null if all addresses should be bound */
    private InetAddress bindAddress;

    /** Port used to bidn to Gateway */
    private Integer port;

    /** NIO Acceptor */
    private SocketAcceptor acceptor;

    /** Text of cross domain policy to transmit on request */
    private ReloadableFile policy;

    /** I/O Handler */
    private NioGatewayHandler handler;

    /**
     * When true, configure requires keystore attributes and puts an SslFilter ahead of the codec;
     * the flag is also passed to GatewayCodecFactory.
     */
    private boolean tls;

    /** IP address key */
    private static final String IP_KEY = "ip";

    /** Port key */
    private static final String PORT_KEY = "port";

    /** Policy text key */
    private static final String POLICY_FILE_KEY = "policy_file";

    /**
     * Optional attribute; configure accepts only "true" or "false".
     */
    private static final String TCP_NODELAY_KEY = "tcp_nodelay";

    /**
     * Comma-separated list of allowed origins, read by NioGatewayHandler; a missing or blank value
     * allows "*".
     */
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN_KEY = "access_control_allow_origin";

    /**
     * Instantiates a Gateway instance.
     * @param enabled Whether or not the Gateway port is enabled 
     */
    public NioGateway(boolean enabled, boolean tls) {
            super();
            this.enabled = enabled;
            this.tls = tls;
    }

    /**
     * Convenience method for determining whether a Gateway has been enabled.
     *
     * @return true if this Gateway instance is enabled, else false
     */
    public boolean isEnabled() {
            return this.enabled;
    }

    /**
     * Provides access to the gateway ctx
     * @return gateway ctx
     */
    @Override
    public GatewayContext getContext() {
            return this.context;
    }

    /** 
     * Get gateway policy converted into a byte array
     *
     * @return gateway policy converted into a byte array
     */
    public byte[] getPolicyBytes() {
            return this.policy.getContent();
    }

    /** 
     * Get gateway policy as a string
     *
     * @return gateway policy converted as a string
     */
    public String getPolicyText() {
            return this.policy.getText();
    }

    @Override
    public ConnectionStatistics getStatistics() {
            // updateThroughput refreshes MINA's throughput figures to the current time before they
            // are copied.
            IoServiceStatistics mstats = this.acceptor.getStatistics();
            mstats.updateThroughput(System.currentTimeMillis());
            ConnectionStatistics cstats = new ConnectionStatistics();
            cstats.setBytesRead(mstats.getReadBytes());
            cstats.setBytesWritten(mstats.getWrittenBytes());
            // Averages divide total bytes by the milliseconds since m_startTime converted to
            // seconds, as a double. Example: 10000 bytes read over 4000 ms gives 2500 bytes per
            // second; with zero elapsed time the result is Infinity, or NaN when no bytes were
            // read.
            cstats.setAverageReadRate((double) mstats.getReadBytes()
                            / ((System.currentTimeMillis() - this.m_startTime) / 1000.0));
            cstats.setAverageWriteRate((double) mstats.getWrittenBytes()
                            / ((System.currentTimeMillis() - this.m_startTime) / 1000.0));
            cstats.setReadThroughput(mstats.getReadBytesThroughput());
            cstats.setWriteThroughput(mstats.getWrittenBytesThroughput());
            cstats.setPeakReadThroughput(mstats.getLargestReadBytesThroughput());
            cstats.setPeakWriteThroughput(mstats.getLargestWrittenBytesThroughput());
            cstats.setScheduledWriteBytes(mstats.getScheduledWriteBytes());
            return cstats;
    }

        /**
         * Builds an SSLContext from a key store file and a trust store file, using the platform
         * default key manager and trust manager algorithms, and the key store password also
         * unlocks the private keys. Any exception is logged and yields null, which configure
         * treats as a failed setup.
         */
        private SSLContext createSslContext(String keyStoreFile, String keyStorePassword,
                        String trustStoreFile, String trustStorePassword) {
                SSLContext sslContext = null;

                try {
                        KeyStoreFactory kf = new KeyStoreFactory();
                        kf.setDataFile(new File(keyStoreFile));
                        kf.setPassword(keyStorePassword);

                        KeyStoreFactory tf = new KeyStoreFactory();
                        tf.setDataFile(new File(trustStoreFile));
                        tf.setPassword(trustStorePassword);

                        SslContextFactory factory = new SslContextFactory();
                        factory.setKeyManagerFactoryKeyStore(kf.newInstance());
                        factory.setTrustManagerFactoryKeyStore(tf.newInstance());
                        factory.setKeyManagerFactoryKeyStorePassword(keyStorePassword);
                        factory.setTrustManagerFactoryAlgorithmUseDefault(true);
                        factory.setKeyManagerFactoryAlgorithmUseDefault(true);

                        sslContext = factory.newInstance();
                } catch (Exception e) {
                        logger.warn("Exception setting up SSLContext.", e);
                }
                return sslContext;
        }

        @Override
        public boolean configure(GatewayContext context) {
            // The context is stored before any check, so the error messages below can read its id.
            super.configure(context);
            this.context = context;
    
            // Check for valid port
            if (context.getConfig().getAttributes().get(PORT_KEY) == null) {
                    logger.error("Invalid port for Gateway [" + this.context.getConfig().getId() + "]");
                    return false;
            }
    
            // Check for valid policy file
            if (context.getConfig().getAttributes().get(POLICY_FILE_KEY) == null) {
                    // A missing policy attribute is written back into the config as policy.xml, so
                    // later reads see the default.
                    context.getConfig().getAttributes().put(POLICY_FILE_KEY, "policy.xml");
                    logger
                                    .warn("POLICY_FILE attribute missing for gateway [" + this.context.getConfig().getId() + "].  Using default [policy.xml].");
            }
    
            // The policy is loaded here, and a file without content makes configure return false.
            policy = new ReloadableFile((String) context.getConfig().getAttributes().get(POLICY_FILE_KEY), 15000);
    
            // Throw error if policy is invalid
            if (policy.getContent() == null) {
                    logger.warn("Could not create a Policy File for Gateway ["
                                    + this.context.getConfig().getId() + "].");
                    return false;
            }
    
            this.acceptor = new NioSocketAcceptor();
    
            this.acceptor.setReuseAddress(true); // Allow new sockets to bind to
                                                                                    // a local port that is in TIME_WAIT
    
            String noDelay = (String) context.getConfig().getAttributes().get(TCP_NODELAY_KEY);
            if (noDelay != null) {
                    if (!("true".equals(noDelay)) && !("false".equals(noDelay))) {
                            logger.error("Gateway [" + this.context.getConfig().getId()
                                            + "] attribute [" + TCP_NODELAY_KEY + "]" + " must be either ["
                                            + "true" + "] or [" + "false" + "]" + " but was [" + noDelay
                                            + "].");
                            return false;
                    } else {
                            // Applied only when the attribute is present; otherwise the session
                            // config is left unchanged.
                            this.acceptor.getSessionConfig().setTcpNoDelay("true".equals(noDelay));
                            logger.info("Gateway [" + this.context.getConfig().getId()
                                            + "] setting TCP_NODELAY to [" + noDelay + "]");
                    }
            }
    
            if (tls) {
                    try {
                            String file = (String) context.getConfig().getAttributes().get("keystore_file");
                            String password = (String) context.getConfig().getAttributes().get("keystore_password");
    
                            // The keystore also serves as the truststore
                            if (file == null || file.length() == 0) {
                                    logger.error("The attribute [keystore_file] must be set when using TLS.");
                                    return false;
                            }
                            if (password == null || password.length() == 0) {
                                    logger
                                                    .error("The attribute [keystore_password] must be set when using TLS.");
                                    return false;
                            }
    
                            // The one keystore is passed as both key store and trust store, each
                            // with the same password.
                            SSLContext ctx = createSslContext(file, password, file, password);
                            if (ctx == null)
                                    return false;
    
                            SslFilter sslFilter = new SslFilter(ctx);
                            // Added before the codec, so incoming bytes are decrypted before the
                            // codec filter sees them.
                            this.acceptor.getFilterChain().addLast("sslFilter", sslFilter);
                            // After this the password can no longer be read from the config, so a
                            // second configure on the same context fails the password check.
                            context.getConfig().getAttributes().remove("keystore_password");
                    } catch (Exception e) {
                            logger.error("Error setting up SSL filter.", e);
                            return false;
                    }
            }
    
            try {
                    this.acceptor.getFilterChain().addLast("codec",
                    				new ProtocolCodecFilter(new GatewayCodecFactory(tls)));
            } catch (Exception e) {
                    logger.error("Exception creating codecs for gateway ["
                                    + this.context.getConfig().getId() + "].", e);
                    return false;
            }
    
            // Sessions idle for 15 seconds trigger the handler's idle check
            this.acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 15);
    
            // Check for valid IP
            try {
                    // A missing or blank ip leaves bindAddress null, which onStart reads as
                    // binding every local address, and the empty value is written back to the
                    // config. Otherwise the name is resolved now, so an unknown host fails
                    // configure rather than onStart.
                    if (context.getConfig().getAttributes().get(IP_KEY) == null
                                    || "".equals(((String) context.getConfig().getAttributes().get(IP_KEY)).trim()))
                            context.getConfig().getAttributes().put(IP_KEY, "");
                    else
                            this.bindAddress = InetAddress.getByName(((String) context.getConfig()
                                            .getAttributes().get(IP_KEY)).trim());
            } catch (UnknownHostException unhEx) {
                    logger.error("Error resolving IP address for Gateway ["
                                    + this.context.getConfig().getId() + "]");
                    return false;
            }
    
            try {
                    // The presence check above leaves non-numeric text, such as "80a", as the only
                    // failure here.
                    this.port = new Integer((String) context.getConfig().getAttributes().get(PORT_KEY));
            } catch (NumberFormatException nfEx) {
                    logger.error("PORT for Gateway [" + this.context.getConfig().getId()
                                    + "] must be a valid number.");
                    return false;
            }
    
            // Create a handler for then acceptor to delegate the session to
            this.handler = new NioGatewayHandler(this);
            // The handler is built last because its constructor reads this gateway's context for
            // the allowed origins.
            this.acceptor.setHandler(handler);
    
            return true;
    }

    /**
     * Binding failures are logged, not thrown, so the caller gets no signal. A specific address
     * catches BindException, a subclass of IOException, first to give a clearer message; binding
     * to all addresses logs every IOException alike.
     */
    @Override
    public void onStart() {
            // Bind the acceptor to the configured address
            if (bindAddress != null) {
                    try {
                            acceptor.bind(new InetSocketAddress(bindAddress, port));
                            logger.warn("Gateway [" + this.context.getConfig().getId()
                                            + "] bound to port [" + this.port
                                            + "] on local IP address ["
                                            + this.bindAddress.getHostAddress() + "]");
                    } catch (BindException bEx) {
                            logger.fatal("Gateway [" + this.context.getConfig().getId()
                                            + "] could not be started because the address "
                                            + "was already in use. Union Server might already be running on the specified port, or the port might "
                                            + "be in use by another process such as a webserver (often the case when attempting to start Union Server on port 80).",
                                            bEx);
                    } catch (IOException ioEx) {
                            logger
                                            .error("Error binding address for NIO Gateway ["
                                                            + this.context.getConfig().getId() + "].", ioEx);
                    }
            } else {
                    try {
                            acceptor.bind(new InetSocketAddress(port));
                            logger.warn("Gateway [" + this.context.getConfig().getId()
                                            + "] bound to port [" + this.port
                                            + "] on all local IP addresses.");
                    } catch (IOException ioEx) {
                            logger
                                            .error("Error binding address for NIO Gateway ["
                                                            + this.context.getConfig().getId() + "].", ioEx);
                    }
            }
    }

    /**
     * Clears the policy, releases the acceptor, and removes this gateway from the local server by
     * its config id before the base shutdown runs. Afterwards acceptor is null, and only a new
     * configure creates another one.
     */
    @Override
    public void onShutdown() {
            policy = null;
            acceptor.dispose();
            acceptor.unbind();
            acceptor = null;
            Kernel.getInstance().getLocalServer().removeGateway(this.context.getConfig().getId());
            super.onShutdown();
            logger.warn("Gateway [" + this.context.getConfig().getId() + "] shutdown.");
    }

    /**
     * Writes the acceptor state, then one group of counters per managed session keyed by session
     * id, between object start and end markers named after the gateway.
     */
    @Override
    public void runDiagnostic(DiagnosticWriter writer) {
            writer.writeObjectStart("Gateway [" + this.context.getConfig().getId() + "]");
            super.runDiagnostic(writer);
            writer.write("Is Active", acceptor.isActive());
            writer.write("Activation Time", acceptor.getActivationTime());
            for (SocketAddress addr : acceptor.getLocalAddresses()) {
                    writer.write("Local Address", addr.toString());
            }
            writer.write("Current Session Count", acceptor.getManagedSessionCount());
            writer.write("Sessions");
            Map<Long, IoSession> sessions = acceptor.getManagedSessions();
            Long id;
            IoSession session;
            for (Iterator<Long> i = sessions.keySet().iterator(); i.hasNext();) {
                    id = i.next();
                    session = sessions.get(id);
                    writer.write("Session ID", id.longValue());
                    writer.write("Messages Read", session.getReadMessages());
                    writer.write("Bytes Read", session.getReadBytes());
                    writer.write("Messages Written", session.getWrittenMessages());
                    writer.write("Bytes Written", session.getWrittenBytes());
                    writer.write("Scheduled Write Messages", session
                                    .getScheduledWriteMessages());
                    writer.write("Scheduled Write Bytes", session.getScheduledWriteBytes());
                    writer.write("Is Closing", session.isClosing());
            }
            writer.writeObjectEnd("Gateway [" + this.context.getConfig().getId() + "]");
    }

    @Override
    public boolean onInit(Context ctx) {
            // The context is cast to GatewayContext, so any other Context type throws
            // ClassCastException.
            return configure((GatewayContext) ctx);
    }
}
