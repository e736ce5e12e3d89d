package net.teldator.union.core.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public class TaskManager extends BaseComponent
{
    private static Logger log = Logger.getLogger(TaskManager.class);

// General-purpose task executor for tasks of indeterminate length    
    private ExecutorService taskExecutor;
// Dedicated executor for plain runnables
    private ExecutorService runnableExecutor;

// A watched set of all scheduled tasks.
    private Set tasks;
    
    /**
     * Shared by every schedule call given a null policy: the task runs at once and only once.
     */
    private static FixedDelay defaultDelay = new FixedDelay(FixedDelay.NO_DELAY, false);

    /**
     * Shortcut method submits the given action to the queue and executes it immediately.
     * 
     * @param action The action to execute.
     */
    public ScheduledTask schedule(AbstractTaskAction action)
    {
        return schedule(action, null);
    }

    /**
     * Schedules the given action with the given TaskSchedule. If no TaskSchedule
     * is provided, the action executes immediately and does not repeat.
     * <p>
     * A repeatable task that has not been cancelled is
     * {@link ScheduledTask#requeue() requeued} after each run.
     * 
     * @param action The action to schedule for launching.
     * @param policy The policy to use for scheduling. If <code>null</code>, the task
     * executes immediately and does not repeat.
     * 
     * @see net.teldator.union.core.task.TaskAction
     * @see net.teldator.union.core.task.TaskSchedule
     * @see net.teldator.union.core.task.ScheduledTask
     */
    public ScheduledTask schedule(AbstractTaskAction action, TaskSchedule policy)
    {
        if(policy == null)
            policy = defaultDelay;

        ScheduledTask task = new ScheduledTask(action, policy);
        // Added before submission so a task that finishes immediately is removed by reschedule
        // rather than left in the set.
        tasks.add(task);
        // Each ScheduledTask holds a pooled thread for its whole delay, since the wait happens
        // inside run().
        taskExecutor.execute(task);
        return task;
    }
    
    /**
     * Executes the given Runnable on a separate executor. A null Runnable is ignored.
     * @private
     */
    public void execute(Runnable runnable)
    {
        if(runnable == null)
            return;
        
        runnableExecutor.execute(runnable);
    }

    /**
     * <strong>Do not call this method directly!</strong>
     * 
     * @param task The task that has just run.
     * @private
     */
    public void reschedule(ScheduledTask task)
    {
        // Non-repeatable or cancelled tasks, and any task waking after shutdown, leave the set
        // here; this is the only place tasks are removed.
        if(task.getDelayPolicy().isRepeatable() && !task.isCancelled() && taskExecutor != null)
        {
            task.requeue();
            // Resubmits the same object; run() records the new thread and waits the full delay
            // again.
            taskExecutor.execute(task);
        }
        else
            tasks.remove(task);
    }

	@Override
	public boolean onInit(InitContext context)
	{
		// Synchronized because tasks are added and removed from pool threads; iterating still
		// needs the explicit lock taken in runDiagnostic.
		tasks = Collections.synchronizedSet(new HashSet());
		taskExecutor = Executors.newCachedThreadPool();
		runnableExecutor = Executors.newCachedThreadPool();
		return true;
	}
	
	@Override
	public void onStart() {}
    
    @Override
    public void onShutdown()
    {
    	// shutdown() does not interrupt running or waiting tasks. Once these fields are null,
    	// schedule() and execute() cannot be called.
    	taskExecutor.shutdown();
    	runnableExecutor.shutdown();
    	taskExecutor = null;
    	runnableExecutor = null;
    }
    
    // Not localized, for diagnostic use only 
    @Override
    public void runDiagnostic(DiagnosticWriter writer)
    {
    	writer.writeObjectStart("TaskManager");

    	ScheduledTask task;
    	// Collections.synchronizedSet requires callers to hold its lock for the whole iteration.
    	synchronized(tasks)
    	{
    		for(Iterator i = tasks.iterator(); i.hasNext();)
    		{
    			task = (ScheduledTask)i.next();
    			task.writeDiagnostic(writer);
		// CallbackTask writes its own details; other actions are probed
		// for a runDiagnostic method by reflection.
    			if(task.getAction() instanceof CallbackTask)
    				((CallbackTask)task.getAction()).writeDiagnostic(writer);
    			else
    			{
    				try
    				{
    					// Any reflection failure, including an exception thrown inside
    					// runDiagnostic itself, produces the same fallback line.
    					task.getAction().getClass().getMethod("runDiagnostic",
    							new Class[]{DiagnosticWriter.class}).invoke(task.getAction(),
    									new Object[]{writer});
    				}
    				catch(Exception ex)
    				{
    					writer.write("Task does not implement runDiagnostic() so no further diagnostic possible.");
    				}
    			}
    		}
    	}
    	writer.writeObjectEnd("TaskManager");
    }
}
