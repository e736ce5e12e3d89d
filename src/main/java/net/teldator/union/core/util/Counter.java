package net.teldator.union.core.util;

/**
 * This class provides a count of logical boolean conditions.  The
 * class is basically a mutable int that has a simplified semantics 
 * for handling boolean conditions. 
 */
public class Counter	{
	/**
	 * No floor or ceiling: decrement from 0 gives -1, and isZero is true only at exactly 0.
	 * Methods are not synchronized.
	 */
	private int value;
	
	public Counter()	{
		value = 0;
	}
	
	public Counter(int value)	{
		this.value = value;
	}
	
	/**
	 * Returns the current value of the Counter.
	 */
	public int getValue()	{
		return value;
	}
	
	/**
	 * Increments the Counter by 1 and returns the new value.
	 */
	public int increment()	{
		// Returns the value after the change, e.g. 4 becomes 5 and 5 is returned.
		return ++value;
	}
	
	/**
	 * Decrements the Counter by 1 and returns the new value.
	 */
	public int decrement()	{
		return --value;
	}
	
	/**
	 * Returns true if the Counter is 0, otherwise returns false.
	 */
	public boolean isZero()	{
		return value == 0;
	}
	
	/**
	 * Changes the value of the Counter.
	 */
	public void setValue(int value)	{
		this.value = value;
	}
	
	/**
	 * Convenience method to return the value as an integer.
	 */
	public int intValue()	{
		return value;
	}
	
	/**
	 * Sets the value of the Counter to 0.
	 */
	public void reset()	{
		value = 0;
	}
	
	@Override
	public String toString()	{
		return String.valueOf(value);
	}
}
