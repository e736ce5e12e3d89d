/*
 * Logs each uncaught exception through Bootstrap's logger, with thread ID and name, without ending
 * the process.
 */
package net.teldator.union.core;

final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Bootstrap.logger.error("Uncaught Exception in Thread ID [" + t.getId() + "], Name [" + t.getName() + "]", e);		
	}
}
