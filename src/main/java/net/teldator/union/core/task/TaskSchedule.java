package net.teldator.union.core.task;

/**
 * A definition of a task's execution schedule. Scheduling has two
 * factors:
 * <ul>
 * <li>A repeatability marker which defines whether a ScheduledTask is submitted once
 * (non-repeatable) or repeatedly (repeatable).</li>
 * <li>The delay before each task execution.</li>
 * </ul>
 * 
 * A ScheduledTask submitted to TaskManager is scheduled as follows:
 * <ul>
 * <li>If the TaskSchedule object returned by calling getDelayPolicy() on
 * the enclosing ScheduledTask has a getDelay() &gt; 0, the task waits
 * that many milliseconds before executing.</li>
 * <li>After execution, a repeatable task that has not been cancelled is
 * requeued by TaskManager through {@link ScheduledTask#requeue()}.</li>
 * </ul>
 */
public interface TaskSchedule
{
    /**
     * Checked after every run; TaskManager requeues only when this is true and the task is not
     * cancelled.
     */
    public boolean isRepeatable();
    /**
     * Milliseconds, read on every run; 0 or less means no wait.
     */
    public long getDelay();
}
