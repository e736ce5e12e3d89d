package net.teldator.union.core.task;

import net.teldator.union.core.util.ReloadableFile;

/**
 * A private task implementation used internally to check a reloadable file. 
 * @private 
 */

public class DelegatingTask extends AbstractTaskAction
{
    private ReloadableFile target;
    
    public DelegatingTask(ReloadableFile target)
    {
        super();
        this.target = target;
    }
    
    @Override
    public void execute()
    {
        // Each run checks the file once; use a repeatable schedule for periodic reload checks.
        target.reloadIfModified();
    }
}
