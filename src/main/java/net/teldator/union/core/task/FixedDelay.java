package net.teldator.union.core.task;

/**
 * A policy describing a fixed delay for execution of a given task and whether it repeats.
 */
public class FixedDelay implements TaskSchedule
{
    /**
     * False when the one-argument constructor is used.
     */
    private boolean repeatable;
    /**
     * Milliseconds. ScheduledTask waits only when this is greater than 0, so NO_DELAY or a
     * negative value runs at once.
     */
    private long delay;
    
    /**
     * A pre-defined delay which means the associated task executes immediately.
     */
    public static final long NO_DELAY = 0;
    
    /**
     * A pre-defined delay of 30 seconds. If the associated task executes, the delay period
     * begins after the task (if repeating) returns control to TaskManager. 
     */
    public static final long DELAY_30_SECONDS = 30 * 1000;

    /**
     * A pre-defined delay of 1 minute. If the associated task executes, the delay period
     * begins after the task (if repeating) returns control to TaskManager. 
     */
    public static final long DELAY_1_MINUTE = 60 * 1000;

    /**
     * A pre-defined delay of 5 minutes. If the associated task executes, the delay period
     * begins after the task (if repeating) returns control to TaskManager. 
     */
    public static final long DELAY_5_MINUTES = 60 * 5 * 1000;

    /**
     * A pre-defined delay of 10 minutes. If the associated task executes, the delay period
     * begins after the task (if repeating) returns control to TaskManager. 
     */
    public static final long DELAY_10_MINUTES = 60 * 10 * 1000;
    
    /**
     * Creates a new fixed-delay policy with the given delay and setting the repeatability to be false.
     * 
     * @param delay The milliseconds to wait before executing the associated task.
     */
    public FixedDelay(long delay)
    {
        this(delay, false);
    }
    
    /**
     * Creates a new fixed-delay policy with the given delay and repeatability.
     * 
     * @param delay The milliseconds to wait before executing the associated task.
     * @param repeatable Defining whether the associated task repeats.
     */
    public FixedDelay(long delay, boolean repeatable)
    {
        // Values are stored as given; a negative delay behaves like NO_DELAY.
        this.delay = delay;
        this.repeatable = repeatable;
    }
    
    @Override
    public boolean isRepeatable()
    {
        return repeatable;
    }

    @Override
    public long getDelay()
    {
        return delay;
    }
}
