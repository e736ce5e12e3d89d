/*
 * Reads an interval in seconds from the module attributes and starts a background thread. That
 * thread logs heap memory usage and the live thread count at warn level, then sleeps for the
 * interval. Shutdown clears the thread field, and the loop checks that field on each pass.
 */
package net.teldator.union.servermodule;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;

import net.teldator.union.api.Module;
import net.teldator.union.core.context.ModuleContext;

import org.apache.log4j.Logger;

public class ServerStatsServerModule implements Runnable, Module {

    private static Logger LOG =
        Logger.getLogger(ServerStatsServerModule.class);

    private int interval;
    
    /**
     * Volatile so that the run loop sees the null written by shutdown from another thread.
     */
    private volatile Thread thread;

    // =================================================================================================================
    // net.teldator.union.api.Module implementation -------------------------------------------------------
    // =================================================================================================================
    
    public boolean init(ModuleContext context) {

        // A missing attribute makes parseInt throw NumberFormatException, so init returns false
        // without starting a thread.
        String intervalAttribute = (String)context.getAttributes().get("interval");
        try {
            interval = Integer.parseInt(intervalAttribute);
        } catch (NumberFormatException e) {
            LOG.error("Given INTERVAL attribute ["+intervalAttribute+"] for "+
			    "ServerStatsServerModule was not an integer.");
            return false;
        }
        
        thread = new Thread(this);
        thread.start();
        
        return true;
    }

    public void shutdown() {
        // The thread is not interrupted, so the loop ends only after its current sleep, up to one
        // interval later.
        thread = null;
    }
    
    

    // =================================================================================================================
    // Runnable implementation -------------------------------------------------------------------------
    // =================================================================================================================
    
    public void run() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder buff = new StringBuilder(128);
        while(thread != null) {
            buff.append(lineSeparator).append("-----------------").append(lineSeparator);
            buff.append("SERVER STATS").append(lineSeparator);
            buff.append("-------------------------------------------------------------------------").append(lineSeparator);
            buff.append("Memory Usage ["+memory.getHeapMemoryUsage()+"]").append(lineSeparator);
            buff.append("Thread Usage ["+threads.getThreadCount()+"]").append(lineSeparator);
            buff.append("-------------------------------------------------------------------------").append(lineSeparator);
            LOG.warn(buff.toString());
            // Clears the builder so the next pass reuses it instead of appending to the old
            // report.
            buff.delete(0, buff.length());
            try {
                // Converts seconds to milliseconds, for example an interval of 30 gives 30000.
                Thread.sleep(interval*1000);
            } catch (InterruptedException e) {
                LOG.error("Thread for ServerStatsServerModule could not "+
                        "sleep.  Ending Thread.");
                // Clearing the field ends the loop on its next check.
                thread = null;            
            }
        }
    }
    
}
