package net.teldator.union.core.connection;

/**
 * Defines breakdown categories that are mapped from a gateway's statistics map.
 * The categories are OVERALL for non-breakdown single-count totals, 
 * CLIENT_TYPE for capture of the number of connections from individual client types
 * and UPCVERSION for the number of clients per UPC protocol version. 
 */
public enum BreakdownCategories
{
	/**
	 * Each constant keys its own name-to-Counter map in AbstractGateway statistics.
	 */
	OVERALL,
	CLIENT_TYPE,
	UPCVERSION
}
