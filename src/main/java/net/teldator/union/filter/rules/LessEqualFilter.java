package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is less than or equal to the value.
 */
public class LessEqualFilter extends AbstractComparisonFilter 
{
	public LessEqualFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison <= 0;
	}
}
