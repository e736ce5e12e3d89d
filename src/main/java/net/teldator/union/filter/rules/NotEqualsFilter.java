package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is absent or not equal to the value.
 */
public class NotEqualsFilter extends AbstractComparisonFilter 
{
	public NotEqualsFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison != 0;
	}
	
	/**
	 * An absent attribute differs from any value.
	 */
	@Override
	protected boolean matchesAbsent()
	{
		return true;
	}
}
