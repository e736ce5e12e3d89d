/*
 * Hooks BaseComponent calls during init, start and shutdown.
 */
package net.teldator.union.core;

import net.teldator.union.core.context.InitContext;

public interface ComponentCallbacks
{
  public boolean onInit(InitContext context);
  public void onStart();
  public void onShutdown();
}
