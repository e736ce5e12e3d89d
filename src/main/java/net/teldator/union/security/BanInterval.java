package net.teldator.union.security;

/**
 * The BanInterval class contains time interval constants
 * to which administrators can ban clients for (in seconds). For
 * example: <code>BanInterval.FIFTEEN_MINUTES</code>
 *
 */
public class BanInterval {

	/**
	 * Ban for 15 seconds
	 */
	public static final int FIFTEEN_SECONDS = 15;

	/**
	 * Ban for 30 seconds
	 */
	public static final int THIRTY_SECONDS = 30;
	
	/**
	 * Ban for one minute
	 */
	public static final int ONE_MINUTE = 60;

	/**
	 * Ban for 15 minutes
	 */
	public static final int FIFTEEN_MINUTES = 60 * 15;

	/**
	 * Ban for 30 minutes
	 */
	public static final int THIRTY_MINUTES = 60 * 30;

	/**
	 * Ban for one hour
	 */
	public static final int ONE_HOUR = 60 * 60;

	/**
	 * Ban for one day
	 */
	public static final int ONE_DAY = 60 * 60 * 24;

	/**
	 * Ban for one week
	 */
	public static final int ONE_WEEK = 60 * 60 * 24 * 7;

	/**
	 * Ban forever (well... about 68 years anyway)
	 */
	public static final int FOREVER = Integer.MAX_VALUE;

	
}
