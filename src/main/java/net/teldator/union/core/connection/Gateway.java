package net.teldator.union.core.connection;

import java.util.Map;

import net.teldator.union.core.Component;
import net.teldator.union.core.context.ServiceDefContext;

/**
 * The interface which all gateways implement.
 */
public interface Gateway extends Component
{
    /**
     * The context in which the component was initialized.
     * 
     * @return The context passed in when the Component was initialized.
     */
    public ServiceDefContext getContext();
    
    /**
     * Returns a mapping of breakdown category name to Counter. Returns null
     * if statistics are not yet available.
     * 
     * @see java.util.Map
     * @see net.teldator.union.core.connection.BreakdownCategories
     * @see net.teldator.union.core.util.Counter
     */
    public Map getStatistics();
    
    /**
     * Increments the opened connections statsistic.
     */
    public void recordConnection();
    
    /**
     * Increments the counter for the given event.
     * 
     * @param event The name of the event.
     */
    public void recordEvent(String event);

    /**
     * Increments event counts for attributes of the client's type.
     * 
     * @param clientType The type of client connecting (Flash, Java)
     * @param upcVersion The client's version of the UPC protocol.
     */
    public void recordClient(String clientType, String upcVersion);
    
    /**
     * Returns gateway bandwidth statistics. If statistics are not
     * supported, null is returned.
     * 
     * @see net.teldator.union.core.connection.BandwidthStatistics
     */
    public BandwidthStatistics getBandwidthStatistics();
    
    /**
     * Returns an IntervalCounter object containing interval statistics for the gateway.
     * @return The interval counter.
     */
    public IntervalCounter getIntervalCounter();
    
    /**
     * Returns true if the gateway is open and accepting connections
     * and false if it is either unable to accept connections or is administratively
     * blocking new connections.
     * 
     * @return True if the gateway is accepting new connections.
     */
    public boolean isOpen();
}
