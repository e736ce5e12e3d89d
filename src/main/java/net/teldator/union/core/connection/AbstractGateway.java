/*
 * Keeps per-gateway connection and client statistics and writes them, with the gateway's
 * configuration, to a diagnostic report. initialize, reached through onInit, builds an EnumMap
 * from each BreakdownCategories value to a HashMap of name to Counter and creates the
 * IntervalCounter. The record methods then bump those counters and the interval tallies.
 * initialize must run before any record or diagnostic call, because until then statistics,
 * intervalCounter and context are null. Subclasses supply getBandwidthStatistics.
 */
package net.teldator.union.core.connection;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.context.ServiceDefContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.util.Counter;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * Base implementation of the Gateway interface. Extend to create
 * custom gateway implementations.
 */
public abstract class AbstractGateway extends BaseComponent implements Gateway
{
    private static Logger log = Logger.getLogger(AbstractGateway.class);
    private ServiceDefContext context;
    
    /**
     * Maps each category to an inner map of event, client type or protocol version name to
     * Counter; null until initialize runs.
     */
    protected Map statistics;
    private IntervalCounter intervalCounter;
    protected long startTime = System.currentTimeMillis();
    
    public AbstractGateway()
    {
        super();
    }
    
    @Override
    public Map getStatistics()
    {
        return statistics;
    }

    @Override
    public IntervalCounter getIntervalCounter()
    {
        return intervalCounter;
    }
    
    /**
     * Relies on the TOTAL counter seeded by initialize, so no null check is needed;
     * recordEvent("TOTAL") increments this same counter.
     */
    @Override
    public void recordConnection()
    {
        ((Counter)((Map)statistics.get(BreakdownCategories.OVERALL))
                .get("TOTAL")).increment();
        intervalCounter.recordConnection();
    }

    @Override
    public void recordEvent(String name)
    {
        // An unknown name gets a new Counter on first use, so an event's first call leaves its
        // count at 1.
        Counter counter = (Counter)((Map)statistics.get(BreakdownCategories.OVERALL)).get(name);
        if(counter == null)
        {
            counter = new Counter();
            ((Map)statistics.get(BreakdownCategories.OVERALL)).put(name, counter);
        }
        counter.increment();
    }

    @Override
    public void recordClient(String clientType, String upcVersion)
    {
        Counter counter;

        // Each argument is counted only when non-null, but the interval client tally below
        // increments even when both are null.
        if(clientType != null)
        {
            counter = (Counter)((Map)statistics.get(BreakdownCategories.CLIENT_TYPE)).get(clientType);
            if(counter == null)
            {
                counter = new Counter();
                ((Map)statistics.get(BreakdownCategories.CLIENT_TYPE)).put(clientType, counter);
            }
            counter.increment();
        }

        if(upcVersion != null)
        {
            counter = (Counter)((Map)statistics.get(BreakdownCategories.UPCVERSION)).get(upcVersion);
            if(counter == null)
            {
                counter = new Counter();
                ((Map)statistics.get(BreakdownCategories.UPCVERSION)).put(upcVersion, counter);
            }
            counter.increment();
        }

        intervalCounter.recordClient();
    }
    
    public boolean initialize(ServiceDefContext context)
    {
        this.context = context;
        // EnumMap keeps the three categories in declaration order; each inner HashMap starts empty
        // except OVERALL, which gets TOTAL.
        statistics = new EnumMap(BreakdownCategories.class);
        statistics.put(BreakdownCategories.OVERALL, new HashMap());
        statistics.put(BreakdownCategories.CLIENT_TYPE, new HashMap());
        statistics.put(BreakdownCategories.UPCVERSION, new HashMap());
        ((Map)statistics.get(BreakdownCategories.OVERALL)).put("TOTAL", new Counter());
        intervalCounter = new IntervalCounter();
        return true;
    }
    
    /**
     * Empties every inner map and then the outer map, so after shutdown getStatistics returns an
     * empty map and the record methods find no category map.
     */
    @Override
    public void onShutdown()
    {
        ((Map)statistics.get(BreakdownCategories.OVERALL)).clear();
        ((Map)statistics.get(BreakdownCategories.CLIENT_TYPE)).clear();
        ((Map)statistics.get(BreakdownCategories.UPCVERSION)).clear();
        statistics.clear();
    }
    
    @Override
    public void runDiagnostic(DiagnosticWriter writer)
    {
        super.runDiagnostic(writer);
        
        writer.write("Gateway Properties");
        // Lists the service definition's attributes; each value is cast to String, so a non-String
        // attribute throws ClassCastException.
        Map p = context.getServiceDef().getAttributes();
        String propertyName;
        for(Iterator i = p.keySet().iterator(); i.hasNext();)
        {
            propertyName = (String)i.next();
            writer.write("   " + propertyName + "=" + (String)p.get(propertyName));
        }
        
        writer.write("Gateway Statistics");
        // These rates are only as fresh as the last IntervalCounter.update call, which
        // ConnectionStatsTask makes for each gateway.
        writer.write("Conections/Interval", intervalCounter.getConnectionRate());
        writer.write("Max Connections/Interval", intervalCounter.getMaxConnectionRate());
        writer.write("Clients/Interval", intervalCounter.getClientRate());
        writer.write("Max Clients/Interval", intervalCounter.getMaxClientRate());
        
        // A subclass that returns null gets the N/A line instead of the bandwidth block.
        BandwidthStatistics stats =  getBandwidthStatistics();
        if(stats != null)
        {
            writer.write("Bandwidth Statistics");
            writer.write("Read Bytes", stats.getReadBytes());
            writer.write("Written Bytes", stats.getWrittenBytes());
            writer.write("Average Read Bytes", stats.getAverageReadBytes());
            writer.write("Average Written Bytes", stats.getAverageWrittenBytes());
            writer.write("Interval Read Bytes", stats.getIntervalReadBytes());
            writer.write("Interval Written Bytes", stats.getIntervalWrittenBytes());
            writer.write("Max Interval Ready Bytes", stats.getMaxIntervalReadBytes());
            writer.write("Max Inverval Written Bytes", stats.getMaxIntervalWrittenBytes());
            writer.write("Scheduled Write Bytes", stats.getScheduledWriteBytes());
        }
        else
            writer.write("Bandwidth Statistics N/A");
    }

    @Override
    public boolean onInit(InitContext context)
    {
        // The InitContext passed in must also be a ServiceDefContext, or the cast throws.
        return initialize((ServiceDefContext)context);
    }
}
