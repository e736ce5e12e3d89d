package net.teldator.union.filter.rules;

import net.teldator.union.api.Client;
import net.teldator.union.filter.Filter;

/**
 * Base for the filters comparing a client attribute with a fixed value.
 * Values compare as numbers when both parse as numbers, else as strings.
 */
public abstract class AbstractComparisonFilter implements Filter 
{
	protected String scope;
	protected String name;
	protected String value;
	
	public AbstractComparisonFilter(String scope, String name, String value)
	{
		this.scope = scope;
		this.name = name;
		this.value = value;
	}
	
	/**
	 * An absent attribute (or a missing value) gives {@link #matchesAbsent()}.
	 */
	@Override
	public boolean doFilter(Client client) 
	{
		Object attrValue = client.getAttributeValue(name, scope);
		
		if (attrValue == null || value == null)
		{
			return matchesAbsent();
		}
		
		return accept(compare(attrValue.toString(), value));
	}
	
	/**
	 * Whether a client passes given the sign of (attribute compared to value).
	 */
	protected abstract boolean accept(int comparison);
	
	/**
	 * Whether a client without the attribute passes; false by default.
	 */
	protected boolean matchesAbsent()
	{
		return false;
	}
	
	private static int compare(String a, String b)
	{
		try
		{
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}
}
