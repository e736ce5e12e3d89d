package net.teldator.union.core.task;

import java.lang.reflect.Method;

import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * Encapsulates the behavior required to execute a scheduled callback to another object's
 * method.
 */
public class CallbackTask extends AbstractTaskAction
{
    private static Logger log = Logger.getLogger(CallbackTask.class); 
    private Object target;
    private Method method;
    /**
     * Set only by the three-argument constructor, so a null argument is still passed to the method
     * rather than calling it with no arguments.
     */
    private boolean hasArgument;
    private Object argument;

    public CallbackTask(Object target, Method method)
    {
        super();
        this.target = target;
        this.method = method;
    }
    
    public CallbackTask(Object target, Method method, Object argument)
    {
        super();
        this.hasArgument = true;
        this.argument = argument;
        this.target = target;
        this.method = method;
    }

    /**
     * Executes the callback, invoking the given method of the given object.
     */
    @Override
    public void execute()
    {
        // Any failure, including an exception thrown by the callback itself and wrapped by
        // reflection, is logged here and never reaches ScheduledTask.
        try
        {
            if(!hasArgument)
                method.invoke(target);
            else
                method.invoke(target, argument);
        }
        catch(Exception ex)
        {
            log.error("Error executing callback task.", ex);
        }
    }
    
    // Not localized, for diagnostic use only
    public void writeDiagnostic(DiagnosticWriter writer)
    {
        // For the two-argument form the parameter prints as null.
        writer.write("CallbackTask", "Calling back on Object [" + target + "] method [" + method.getName() + "] with parameter [" + argument + "]");
    }
}
