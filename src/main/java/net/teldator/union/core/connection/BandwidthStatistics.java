/*
 * Holds one snapshot of a gateway's bandwidth figures as plain properties, filled by a Gateway's
 * getBandwidthStatistics and read by AbstractGateway.runDiagnostic. Setters store values as given
 * with no checks, and no property is derived from another, so a producer must set totals, averages
 * and interval figures consistently itself.
 */
package net.teldator.union.core.connection;

/**
 * A Java bean composed of properties which contain bandwidth statistic values
 * captured by a Gateway implementation.  
 */
public class BandwidthStatistics
{
    /**
     * The only int property; the cumulative totals below are long and all averages and interval
     * figures are double.
     */
    private int scheduledWriteBytes;
    private long readBytes;
    private long writtenBytes;
    private double averageReadBytes;
    private double averageWrittenBytes;
    /**
     * Interval values are stored as double like the averages, so a fractional figure survives;
     * unset properties read as zero.
     */
    private double intervalReadBytes;
    private double intervalWrittenBytes;
    /**
     * Max figures are whatever the producer sets; nothing here compares them with the interval
     * values.
     */
    private double maxIntervalReadBytes;
    private double maxIntervalWrittenBytes;
    
    public long getReadBytes()
    {
        return readBytes;
    }
    
    public void setReadBytes(long readBytes)
    {
        this.readBytes = readBytes;
    }
    
    public long getWrittenBytes()
    {
        return writtenBytes;
    }
    
    public void setWrittenBytes(long writtenBytes)
    {
        this.writtenBytes = writtenBytes;
    }
    
    public double getAverageReadBytes()
    {
        return averageReadBytes;
    }
    
    public void setAverageReadBytes(double averageReadBytes)
    {
        this.averageReadBytes = averageReadBytes;
    }
    
    public double getAverageWrittenBytes()
    {
        return averageWrittenBytes;
    }
    
    public void setAverageWrittenBytes(double averageWrittenBytes)
    {
        this.averageWrittenBytes = averageWrittenBytes;
    }
    
    public double getIntervalReadBytes()
    {
        return intervalReadBytes;
    }
    
    public void setIntervalReadBytes(double intervalReadBytes)
    {
        this.intervalReadBytes = intervalReadBytes;
    }
    
    public double getIntervalWrittenBytes()
    {
        return intervalWrittenBytes;
    }
    
    public void setIntervalWrittenBytes(double intervalWrittenBytes)
    {
        this.intervalWrittenBytes = intervalWrittenBytes;
    }
    
    public double getMaxIntervalReadBytes()
    {
        return maxIntervalReadBytes;
    }
    
    public void setMaxIntervalReadBytes(double maxIntervalReadBytes)
    {
        this.maxIntervalReadBytes = maxIntervalReadBytes;
    }
    
    public double getMaxIntervalWrittenBytes()
    {
        return maxIntervalWrittenBytes;
    }
    
    public void setMaxIntervalWrittenBytes(double maxIntervalWrittenBytes)
    {
        this.maxIntervalWrittenBytes = maxIntervalWrittenBytes;
    }
    
    public int getScheduledWriteBytes()
    {
        return scheduledWriteBytes;
    }
    
    public void setScheduledWriteBytes(int scheduledWriteBytes)
    {
        this.scheduledWriteBytes = scheduledWriteBytes;
    }   
}
