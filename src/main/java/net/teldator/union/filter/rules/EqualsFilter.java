package net.teldator.union.filter.rules;

/**
 * Passes clients whose attribute is equal to the value.
 */
public class EqualsFilter extends AbstractComparisonFilter 
{
	public EqualsFilter(String scope, String name, String value)
	{
		super(scope, name, value);
	}
	
	@Override
	protected boolean accept(int comparison)
	{
		return comparison == 0;
	}
}
