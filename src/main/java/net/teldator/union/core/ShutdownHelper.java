/*
 * Turns a shutdown request into a task for the task manager when one exists. Otherwise it exits
 * the process at once, shutting Union down only once.
 */
package net.teldator.union.core;

import net.teldator.union.core.task.FixedDelay;
import net.teldator.union.core.task.ShutdownTask;

import org.apache.log4j.Logger;

public class ShutdownHelper {
	
	private static Logger logger = Logger.getLogger(ShutdownHelper.class);
	
	public static void requestShutdown() {
		if (Union.getInstance().getTaskManager() != null) {
			// Schedules a ShutdownTask with zero delay instead of exiting on the caller's thread.
			Union.getInstance().getTaskManager().schedule(new ShutdownTask(),
					new FixedDelay(0, false));
		} else {
			ShutdownHelper.exitProcess();
		}
	}
	
	/**
	 * Initiates a complete server shutdown if one has not already been initiated.
	 */
	public static synchronized void exitProcess(){
		// Skipped when Union's shutdown flag is already set; synchronized keeps two callers from
		// passing this check together.
		if(!Union.getInstance().m_isShutdown){
			logger.warn("***** UNION SHUTTING DOWN *****");
			try {
				Union.getInstance().shutdown();
			} catch (Exception e) {
				logger.error("Error while shutting down.", e);
			}
			System.out.println("UNION SHUTDOWN");
			logger.warn("UNION SHUTDOWN");
			System.exit(0);
		}
	}
}
