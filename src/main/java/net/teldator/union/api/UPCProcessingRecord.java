/*
 * Describes one UPC message from a client, with the times it was queued, started and finished
 * processing, and the durations of each stage.
 */
package net.teldator.union.api;

import net.teldator.union.core.upc.UPCMessage;

public interface UPCProcessingRecord {

    public Client getClient();
    
    public UPCMessage getUPC();
    
    public long getQueuedAt();
    
    public long getProcessStartedAt();
    
    public long getProcessFinishedAt();
    
    public long getQueuedDuration();
    
    public long getProcessDuration();
    
    public long getTotalDuration();
    
}
