package net.teldator.union.core.task;

import net.teldator.union.core.Union;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * <strong>ScheduledTask is not intended to be used by third-parties directly.</strong>
 * <p>
 * Encapsulates a specific {@link TaskAction} and policy for execution describing
 * whether the task recurs and the delay between executions.
 */
public class ScheduledTask implements Runnable
{
    private static Logger log = Logger.getLogger(ScheduledTask.class);
    
    private TaskAction action;
    private TaskSchedule delayPolicy;
    private boolean running;
    private boolean cancelled;
    /**
     * Fetched once when the class loads, so Union must already have its TaskManager before any
     * ScheduledTask is first used.
     */
    private static TaskManager taskManager = Union.getInstance().getTaskManager();
    private long queuedAt;
    private long scheduledAt;

// Thread running the task, interrupted on cancel    
    private Thread thread;

    public ScheduledTask(TaskAction action, TaskSchedule delayPolicy)
    {
        this.action = action;
        this.delayPolicy = delayPolicy;
        this.cancelled = false;
    }
    
    public TaskAction getAction()
    {
        return action;
    }
    
    public void setAction(TaskAction action)
    {
        this.action = action;
    }
    
    public TaskSchedule getDelayPolicy()
    {
        return delayPolicy;
    }

    public void setDelayPolicy(TaskSchedule delayPolicy)
    {
        this.delayPolicy = delayPolicy;
    }
    
    /**
     * Called by TaskManager before resubmitting. Setting scheduledAt to 0 hides the countdown in
     * writeDiagnostic until run() sets it again.
     */
    public void requeue()
    {
        running = false;
        scheduledAt = 0;
        queuedAt = System.currentTimeMillis();
    }
    
    /**
     * Returns true if the task has been cancelled and will not be re-queued.
     * 
     * @return True if the task has been cancelled.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
    
    /**
     * The flag is set before the interrupt, so a woken run() sees the cancellation and skips
     * execute().
     */
    public void cancel()
    {
        cancelled = true;

// Wake up sleeping task
        synchronized(this)
        {
            if(thread != null)
                thread.interrupt();
        }
    }
    
    @Override
    public void run()
    {
        // Recorded so cancel() can interrupt the wait. It is reassigned on every requeued run
        // because the pool may run the task on a different thread.
        thread = Thread.currentThread();

// Enqueue. If the task should not run immediately, sleep. If cancelled
// while sleeping, the monitor will be interrupted and immediately return control.
        if(delayPolicy.getDelay() > 0)
        {
            try
            {
                queuedAt = System.currentTimeMillis();
                scheduledAt = queuedAt + delayPolicy.getDelay();
                synchronized(this)
                {
                    // An interrupt ends the wait early and is swallowed below; whether the action
                    // then runs depends only on the cancel flag.
                    wait(delayPolicy.getDelay());                
                }
            }
            catch(InterruptedException ex) {}
        }

// Execute the task. Cancelled tasks are not executed.
        if(!isCancelled())
        {
            running = true;
            try
            {
                action.execute();
            }
            catch(Exception ex)
            {
                log.error("Task caught an uncaught exception.", ex);
            }
        }
        // Always reached, even when cancelled or when execute() threw, so TaskManager can either
        // drop or requeue the task. The pool thread may next run another task, so cancel() no
        // longer interrupts it.
        synchronized(this)
        {
            thread = null;
        }
        taskManager.reschedule(this);
    }
    
    // Not localized, for diagnostic use only
    public void writeDiagnostic(DiagnosticWriter writer)
    {
        writer.writeObjectStart("Task");
        
        writer.write("ActionClass", action.getClass().getName());
        writer.write("IsRunning", running);
        writer.write("IsCancelled", cancelled);
        
        writer.write("Delay", delayPolicy.getDelay());
        writer.write("IsRepeatable", delayPolicy.isRepeatable());
        
        // Countdown is shown only while waiting on a positive delay. Example: delay 30000 queued
        // 10000 ms ago shows about 20000 ms remaining.
        if(!running && !cancelled && scheduledAt > 0)
        {
            writer.write("Queued for (ms)", System.currentTimeMillis() - queuedAt);
            writer.write("Running in approximately(ms)", scheduledAt - System.currentTimeMillis());
        }
        
        writer.writeObjectEnd("Task");
    }
}
