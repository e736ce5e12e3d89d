/*
 * Singleton component owning the server's core parts. initialize creates the task manager, session
 * manager, local server and admin module in that order. onStart starts admin, server, task manager
 * and session manager, and onShutdown stops them with the task manager last. A failure in an early
 * step requests a shutdown and returns false. The task manager comes first so later requests can
 * be scheduled on it rather than exiting at once.
 */
package net.teldator.union.core;

import java.io.File;

import net.teldator.union.core.admin.AdminServerModule;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.ConfigContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ParameterMap;
import net.teldator.union.core.context.ServerContext;
import net.teldator.union.core.def.AdminConfig;
import net.teldator.union.core.def.ServerConfig;
import net.teldator.union.core.task.TaskManager;
import net.teldator.union.core.util.LogUtil;

import org.apache.log4j.Logger;

public class Union extends BaseComponent {

	private static Logger logger = Logger.getLogger(Union.class);

	private AdminServerModule m_admin;

	private String m_home;
	private long m_serverStartTime = System.currentTimeMillis();

	/**
	 * Created eagerly at class load; every caller shares this one instance.
	 */
	private static Union instance = new Union();

	private LocalServer m_server;

	private TaskManager m_taskManager;
	private SessionManager m_sessionManager;

	private ConfigContext m_config;

	public static Union getInstance() {
		return instance;
	}

	public TaskManager getTaskManager() {
		return m_taskManager;
	}

	public SessionManager getSessionManager() {
		return m_sessionManager;
	}

	public LocalServer getServer() {
		return m_server;
	}

	public String getHome() {
		return m_home;
	}

	void setHome(String home) {
		this.m_home = home;
	}

	void exitWithError(int errorNum) {
		System.out.println(ServerInfo.getVersionString()
				+ " failed to start.  Code: " + errorNum
				+ ".  Check log for error.");
		System.exit(errorNum);
	}

	public void addAttribute(Attribute att) {

	}

	public void removeAttribute(Attribute att) {

	}

	public String getVersion() {
		return ServerInfo.getVersionString();
	}

	public long getStartTime() {
		return m_serverStartTime;
	}

	public boolean initialize(ConfigContext ctx) {

		m_config = ctx;

		AdminConfig config = ctx.getServerDef();

		m_taskManager = new TaskManager();
		if (!m_taskManager.init(null)) {
			logger.fatal("Could not initialize TaskManager.");
			// Cleared so the following requestShutdown sees no task manager and exits directly
			// instead of scheduling on the manager that failed.
			m_taskManager = null;
			ShutdownHelper.requestShutdown();
			return false;
		}

		m_sessionManager = new SessionManager();
		if (!m_sessionManager.init(null)) {
			logger.fatal("Could not initialize SessionManager.");
			ShutdownHelper.requestShutdown();
			return false;
		}

		try {
			// The server configuration is read from the same path as the admin configuration.
			startServer(new ServerConfig(config.getConfigPath()));
		} catch (Exception e) {
			logger.fatal("Error creating server. Shutting down.", e);
			ShutdownHelper.requestShutdown();
			return false;
		}

		try {
			ParameterMap p = new ParameterMap();

			p.setAttribute("ip", config.getIp());
			p.setAttribute("port", String.valueOf(config.getPort()));

			m_admin = new AdminServerModule();
			// An admin failure requests a shutdown, but initialize still returns true, so
			// Bootstrap goes on to start.
			if (!m_admin.init(p))
				ShutdownHelper.requestShutdown();
		} catch (Exception e) {
			logger.error("Error while creating Admin.  Shutting down server.",
					e);
			ShutdownHelper.requestShutdown();
		}

		return true;
	}
	
    /**
     * Indicates whether a key passed in matches the admin key from the
     * configuration file.
     * @param key The key to check against.
     * @return true if the key matches and is valid, false if not.
     */
    public boolean checkKey(String key){
    	// Requires initialize to have run, since m_config is set there.
    	if(m_config.getServerDef().getPassword().equals(key)) 
    		return true;
    	return false;
    }

	private void startServer(ServerConfig config) throws Exception {
		// establish the server
		m_server = new LocalServer();

		// establish the context
		ServerContext context = new ServerContext();
		ModuleClassLoader loader = new ModuleClassLoader(context, getInstance()
				.getClass().getClassLoader());
		context.setClassLoader(loader);
		context.setModuleDef(config);

		// A null home gives the working directory; a path starting with "/" or containing ":\" is
		// taken as absolute; anything else is appended to the working directory's absolute form,
		// which ends in ".", so "data" under /opt/union becomes "/opt/union/./data".
		if (config.getUnionHome() == null)
			m_home = new File(".").getAbsolutePath();
		else if (config.getUnionHome().startsWith("/")
				|| config.getUnionHome().contains(":\\"))
			m_home = config.getUnionHome();
		else {
			String path = new File(".").getAbsolutePath();
			m_home = path + '/' + config.getUnionHome();
		}

		File home = new File(m_home);
		// A missing home only logs a fatal message; startup continues.
		if (!home.exists() || !home.isDirectory())
			LogUtil.log(logger, LogUtil.LEVEL_FATAL, "UNION_HOME is not a directory.",
					null);

		LogUtil.log(logger, LogUtil.LEVEL_WARN, "UNION_HOME set to [" + m_home + "]",
				null);

		// Runs after the home is resolved, so m_home is set before the server initializes.
		if (!m_server.init(context)) {
			throw new Exception("Could not initialize server.");
		}
	}

	public void onStart() {

		m_admin.start();
		m_server.start();

		m_taskManager.start();

		m_sessionManager.start();
	}

	public void onShutdown() {
		if (m_server != null) {
			m_server.shutdown();
		}

		if (m_sessionManager != null) {
			m_sessionManager.shutdown();
		}

		if (m_admin != null) {
			m_admin.shutdown();
		}

		// Wait five seconds before shutting down the task manager
		try {
			// An interrupt cuts the wait short; the error is logged and shutdown continues.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.error("Error while shutting down.", e);
		}

		if (m_taskManager != null) {
			m_taskManager.shutdown();
		}

		// Once cleared, getTaskManager returns null, so a later requestShutdown exits directly.
		m_admin = null;
		m_server = null;
		m_taskManager = null;
	}

	@Override
	public boolean onInit(InitContext context) {
		// Expects a ConfigContext; any other InitContext makes the cast throw ClassCastException.
		return initialize((ConfigContext) context);
	}
}
