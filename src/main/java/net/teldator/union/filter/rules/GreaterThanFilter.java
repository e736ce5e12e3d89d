package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is greater than the value.
 */
public class GreaterThanFilter extends AbstractComparisonFilter 
{
	public GreaterThanFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison > 0;
	}
}
