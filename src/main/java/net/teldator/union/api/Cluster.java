/*
 * Exposes cluster settings and queries: an affinity address and duration, the set of node IDs, a
 * node stream reset and an object read timeout, and also produces events.
 */
package net.teldator.union.api;

import java.util.Set;

import net.teldator.union.core.event.EventProducer;

public interface Cluster extends EventProducer {

    public String getAffinityAddress();

    public void setAffinityAddress( String address );

    public int getAffinityDuration();

    public void setAffinityDuration( int duration );

    public Set getNodeIDs();

    public void resetNodeStreams();

    public void setReadObjectTimeout( long milliseconds );

}
