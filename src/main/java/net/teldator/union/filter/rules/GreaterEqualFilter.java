package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is greater than or equal to the value.
 */
public class GreaterEqualFilter extends AbstractComparisonFilter 
{
	public GreaterEqualFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison >= 0;
	}
}
