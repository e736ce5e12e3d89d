package net.teldator.union.filter;

import net.teldator.union.api.Client;

/**
 * A rule that decides whether a client receives a filtered message.
 */
public interface Filter 
{
	/**
	 * @return true if the client passes the filter
	 */
	public boolean doFilter(Client client);
}
