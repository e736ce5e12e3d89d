/*
 * Gives any ComponentCallbacks object BaseComponent's guarded lifecycle by forwarding each
 * callback to the wrapped delegate, so the init, start and shutdown rules apply without
 * subclassing.
 */
package net.teldator.union.core;

import net.teldator.union.core.context.InitContext;

public class ComponentDelegate extends BaseComponent {
  
  private ComponentCallbacks delegate;

  public ComponentDelegate(ComponentCallbacks delegate){
    this.delegate = delegate;
  }
  
  public ComponentCallbacks getDelegate() {
    return delegate;
  }

  public boolean onInit(InitContext context) {
    return delegate.onInit(context);
  }

  public void onStart() {
    delegate.onStart();
  }

  public void onShutdown() {
    delegate.onShutdown();
  }
}
