package net.teldator.union.core.task;

/**
 * Base class for task actions. Extend this class to create a custom task action;
 * see {@link CallbackTask} for an example.
 * 
 * @see net.teldator.union.core.task.TaskAction
 */
public abstract class AbstractTaskAction implements TaskAction
{
    /**
     * Creates a new AbstractTaskAction.
     */
    public AbstractTaskAction()
    {
        // Holds no state; subclasses supply execute() from TaskAction.
        super();
    }
}
