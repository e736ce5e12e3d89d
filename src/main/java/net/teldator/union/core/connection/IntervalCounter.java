/*
 * Counts connections and clients between calls to update and turns them into per-second rates,
 * keeping the highest rate seen.
 */
package net.teldator.union.core.connection;

public class IntervalCounter
{
    private long startTime = System.currentTimeMillis();
    private static long INTERVAL_MS = 1000 * 5;
    private int connectionCount;
    private int clientCount;
    private double connectionRate;
    private double maxConnectionRate;
    private double clientRate;
    private double maxClientRate;
    
    public void recordConnection()
    {
        connectionCount += 1;
    }
    
    public void recordClient()
    {
        clientCount += 1;
    }

    public void update()
    {
        long time = System.currentTimeMillis() - startTime;
        // Does nothing until more than five seconds have passed, so counts keep building. For
        // example, 30 connections over 6000 ms give 30 * 1000.0 / 6000 = 5.0 per second; then both
        // counts reset and a new interval starts.
        if(time > INTERVAL_MS)
        {
            connectionRate = (connectionCount * 1000.0) / time;
            clientRate = (clientCount * 1000.0) / time;
            maxConnectionRate = connectionRate > maxConnectionRate ? connectionRate : maxConnectionRate;
            maxClientRate = clientRate > maxClientRate ? clientRate : maxClientRate;
            connectionCount = 0;
            clientCount = 0;
            startTime = System.currentTimeMillis();
        }
    }
    
    public double getConnectionRate()
    {
        return connectionRate;
    }
    
    public double getMaxConnectionRate()
    {
        return maxConnectionRate;
    }
    
    public double getClientRate()
    {
        return clientRate;
    }
    
    public double getMaxClientRate()
    {
        return maxClientRate;
    }
}
