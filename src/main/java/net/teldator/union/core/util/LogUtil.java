/*
 * Routes a log message to the Logger method picked by an int level, so the level can be chosen at
 * run time.
 */
package net.teldator.union.core.util;

import org.apache.log4j.Logger;

public class LogUtil	{

	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARN = 3;
	public static final int LEVEL_ERROR = 4;
	public static final int LEVEL_FATAL = 5;
	
	/**
	 * Debug and info are checked against the enabled level first. Warn, error and fatal are logged
	 * without a check. Any level outside 1 to 5 logs nothing.
	 */
	public static void log(Logger log, int level, String s, Throwable t) {
		switch(level)	{
			case LEVEL_DEBUG:
				if(log.isDebugEnabled()) log.debug(s, t);
				break;
			case LEVEL_INFO:
				if(log.isInfoEnabled()) log.info(s, t);
				break;
			case LEVEL_WARN:
				log.warn(s, t);
				break;
			case LEVEL_ERROR:
				log.error(s, t);
				break;
			case LEVEL_FATAL:
				log.fatal(s, t);
				break;
		}
	}
	
}
