/*
 * Pairs a cluster event name with its RemoteEvent and a timestamp, so the pair can be queued and
 * written as an Externalizable. The no-argument constructor sets the timestamp, and the
 * two-argument constructor calls it before it sets the other fields.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A cluster event name and remote event, stamped with the time it was queued.
 */
public class QueuedClusterEvent implements Externalizable {

    private long queuedAt;
    private String eventName;
    private RemoteEvent remoteEvent;

    // Needed for deserialization
    public QueuedClusterEvent() {
        // Deserialization also runs this constructor, so a received copy is stamped with the time
        // it was rebuilt.
        queuedAt = System.currentTimeMillis();
    }

    public QueuedClusterEvent(String eventName, RemoteEvent remoteEvent) {
        this();
        this.eventName = eventName;
        this.remoteEvent = remoteEvent;
    }

    public String getEventName() {
        return eventName;
    }

    public RemoteEvent getRemoteEvent() {
        return remoteEvent;
    }

    public String toString() {
        return "ClusterEvent: " +
                "Queued [" + queuedAt + "] " +
                "EventName [" + eventName + "] " +
                "RemoteEvent [" + remoteEvent + "]";
    }

    /**
     * Reads in the order writeExternal writes: name, then event; queuedAt is not on the stream.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        eventName = in.readUTF();
        remoteEvent = (RemoteEvent) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(eventName);
        out.writeObject(remoteEvent);
    }
}
