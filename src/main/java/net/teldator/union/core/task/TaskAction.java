package net.teldator.union.core.task;

/**
 * The interface which all task actions implement. A task action is wrapped in a
 * {@link ScheduledTask} and executed once its {@link TaskSchedule} allows it.
 * 
 * @see net.teldator.union.core.task.TaskManager#schedule(AbstractTaskAction, TaskSchedule)
 */
public interface TaskAction
{
    /**
     * Immediately executes the task.
     */
    public void execute();
}
