package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A <code>BaseEvent</code> that pertains to the addition or subtraction of
 * networked Union servers.
 */
public class NodeEvent extends BaseEvent implements Externalizable, RemoteEvent {

    /**
     * Dispatched when a remote Union server is detected.
     */
    public static final String NODE_ADDED_EVENT     = "NODE_ADDED";

    /**
     * Dispatched when a remote Union server is unavailable.
     */
    public static final String NODE_REMOVED_EVENT   = "NODE_REMOVED";

    /**
     * This is the only field that crosses the wire.
     */
    private String nodeName;

    // Needed for deserialization.
    public NodeEvent() {
    }

    public NodeEvent(String nodeName) {
        this.nodeName               = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read exactly what writeExternal writes, in the same order.
        nodeName                    = in.readUTF();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws a NullPointerException when nodeName is null.
        out.writeUTF(nodeName);
    }

}
