package net.teldator.union.core;

import net.teldator.union.core.context.InitContext;

//****************************************************************************
/**
 * Represents something that may be shut down.
 * @exclude
 */
public interface Component
{
	//------------------------------------------------------------------------
	/**
	 * Prepares the component for use and returns a status
	 */
	public boolean init(InitContext context);
  
  /**
   * @exclude
   * Starts the component for use.
   */
  public void start();
	
	//------------------------------------------------------------------------
	/**
	 * Closes resources and shuts down.
	 */
	public void shutdown();
	
}
