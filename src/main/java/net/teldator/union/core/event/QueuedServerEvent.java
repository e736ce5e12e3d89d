/*
 * Holds a server event name and its RemoteEvent, stamped with the time of construction, for
 * queuing and writing as an Externalizable. The two-argument constructor calls this() so the stamp
 * is always set.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A server event name and remote event, stamped with the time it was queued.
 */
public class QueuedServerEvent implements Externalizable {

    private long queuedAt;
    private String eventName;
    private RemoteEvent remoteEvent;

    /**
     * Also used when deserializing, so a copy's stamp is the time it was rebuilt.
     */
    public QueuedServerEvent() {
        queuedAt = System.currentTimeMillis();
    }

    public QueuedServerEvent(String eventName, RemoteEvent remoteEvent) {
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
        return "ServerEvent: " +
                "Queued [" + queuedAt + "] " +
                "EventName [" + eventName + "] " +
                "RemoteEvent [" + remoteEvent + "]";
    }

    /**
     * Reads name then event, matching writeExternal; queuedAt is not read.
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
