/*
 * Holds a room ID, an event name and its RemoteEvent, stamped with the time of construction, for
 * queuing and writing as an Externalizable. The three-argument constructor calls this() first, so
 * the stamp is set before the other fields.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A room event name and remote event, stamped with the time it was queued.
 */
public class QueuedRoomEvent implements Externalizable {

    private long queuedAt;
    private String room;
    private String eventName;
    private RemoteEvent remoteEvent;

    /**
     * Deserialization runs this constructor too, so a received copy gets the local time at which
     * it was rebuilt.
     */
    public QueuedRoomEvent() {
        queuedAt = System.currentTimeMillis();
    }

    public QueuedRoomEvent(String room, String eventName, RemoteEvent remoteEvent) {
        this();
        this.room = room;
        this.eventName = eventName;
        this.remoteEvent = remoteEvent;
    }

    public String getRoom() {
        return room;
    }

    public String getEventName() {
        return eventName;
    }

    public RemoteEvent getRemoteEvent() {
        return remoteEvent;
    }

    public String toString() {
        return "RoomEvent: " +
                "Queued [" + queuedAt + "] " +
                "Room [" + room + "] " +
                "EventName [" + eventName + "] " +
                "RemoteEvent [" + remoteEvent + "]";
    }

    /**
     * Must mirror the order of writeExternal: room, event name, then the event object; the
     * timestamp is never written.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        room = in.readUTF();
        eventName = in.readUTF();
        remoteEvent = (RemoteEvent) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(room);
        out.writeUTF(eventName);
        out.writeObject(remoteEvent);
    }

}
