package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is less than the value.
 */
public class LessThanFilter extends AbstractComparisonFilter 
{
	public LessThanFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison < 0;
	}
}
