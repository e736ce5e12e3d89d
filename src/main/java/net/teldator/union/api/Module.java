package net.teldator.union.api;

import net.teldator.union.core.context.ModuleContext;

/**
 * Defines the required functionality of a Union Module.
 */
public interface Module {

    /**
     * Initializes the module. References to other objects contained in the system (e.g., the Server object) are 
     * available from the ModuleContext.
     * @param context provides access to context objects 
     * @return true if initialization was successful, false if the module should not be used.
     */
    public boolean init( ModuleContext context );

    /**
     * Shuts down the module.
     */
    public void shutdown();
}
