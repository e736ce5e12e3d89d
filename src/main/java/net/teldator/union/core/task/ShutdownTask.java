/*
 * Delegates to ShutdownHelper.exitProcess when the task manager runs it.
 */
package net.teldator.union.core.task;

import net.teldator.union.core.ShutdownHelper;

/**
 * @private 
 */
public class ShutdownTask extends AbstractTaskAction
{
    @Override
    public void execute()
    {
        ShutdownHelper.exitProcess();
    }
}
