/*
 * Builds event objects for rooms, clients, the server, security checks, connections, UPC
 * processing and cluster nodes through static overloads, each passing its arguments unchanged to
 * the matching event constructor. The factory holds no state and does no checking, so every call
 * returns a new instance and any null argument reaches the constructor as is. Overloads for one
 * event type differ only in how many optional values they pass on, such as a context map, an
 * attribute or a UPC message. The Map parameters are raw, which is why those methods suppress
 * rawtypes warnings.
 */
package net.teldator.union.core.event;

import java.util.Map;

import net.teldator.union.api.Client;
import net.teldator.union.api.Connection;
import net.teldator.union.api.Room;
import net.teldator.union.api.UPCProcessingRecord;
import net.teldator.union.core.ServerMessage;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.upc.UPCMessage;

/**
 * <code>EventFactory</code> is a tool for creating Union event objects.
 */
public class EventFactory {

    /**
     * Remote room events identify the room by node ID and room ID strings rather than by a Room
     * object.
     */
    public static RemoteRoomEvent createRemoteRoomEvent(String nodeID,
                                                        String roomID) {
        return new RemoteRoomEvent(nodeID,
                roomID);
    }

    /**
     * Same IDs plus a raw context map, handed to the three-argument RemoteRoomEvent constructor.
     */
    @SuppressWarnings("rawtypes")
	public static RemoteRoomEvent createRemoteRoomEvent(String nodeID,
                                                        String roomID,
														Map context) {
        return new RemoteRoomEvent(nodeID,
                roomID,
                context);
    }

    /**
     * Fullest remote room form: IDs, context map and attribute, passed in that order.
     */
    @SuppressWarnings("rawtypes")
	public static RemoteRoomEvent createRemoteRoomEvent(String nodeID,
                                                        String roomID,
														Map context,
                                                        Attribute attribute) {
        return new RemoteRoomEvent(nodeID,
                roomID,
                context,
                attribute);
    }

    /**
     * Room event with neither attribute nor UPC message; the target client is passed through
     * untouched.
     */
    public static RoomEvent createRoomEvent(Room room,
                                            Client targetClient,
                                            ServerMessage message) {
        return new RoomEvent(room,
                targetClient,
                message);
    }

    /**
     * Five-argument form that also carries an attribute and the UPC message involved.
     */
    public static RoomEvent createRoomEvent(Room room,
                                            Client targetClient,
                                            ServerMessage message,
                                            Attribute attribute,
                                            UPCMessage upc) {
        return new RoomEvent(room,
                targetClient,
                message,
                attribute,
                upc);
    }

    /**
     * Sits between the three- and five-argument forms: it adds an attribute but no UPC message.
     */
    public static RoomEvent createRoomEvent(Room room,
                                            Client targetClient,
                                            ServerMessage message,
                                            Attribute attribute) {
        return new RoomEvent(room,
                targetClient,
                message,
                attribute);
    }

    public static ClientEvent createClientEvent(Client client) {
        return new ClientEvent(client);
    }

    /**
     * Adds an attribute to the plain client event.
     */
    public static ClientEvent createClientEvent(Client client, Attribute attribute) {
        return new ClientEvent(client, attribute);
    }

    /**
     * Server events take a Room object and a target client, unlike RemoteServerEvent, which takes
     * node and room ID strings.
     */
    public static ServerEvent createServerEvent(Room room,
                                                Client targetClient) {
        return new ServerEvent(room,
                targetClient);
    }

    @SuppressWarnings("rawtypes")
	public static ServerEvent createServerEvent(Room room,
                                                Client targetClient,
                                                Map context) {
        return new ServerEvent(room,
                targetClient,
                context);
    }

    public static RemoteServerEvent createRemoteServerEvent(String nodeID,
                                                            String roomID) {
        return new RemoteServerEvent(nodeID,
                roomID);
    }

    @SuppressWarnings("rawtypes")
    public static RemoteServerEvent createRemoteServerEvent(String nodeID,
                                                            String roomID,
															Map context) {
        return new RemoteServerEvent(nodeID,
                roomID,
                context);
    }

    /**
     * Security events are keyed by a plain address string, not by a Connection or Client.
     */
    public static SecurityEvent createSecurityEvent(String address) {
        return new SecurityEvent(address);
    }

    /**
     * Security event with a context map alongside the address.
     */
    @SuppressWarnings("rawtypes")
	public static SecurityEvent createSecurityEvent(String address,
                                                    Map context) {
        return new SecurityEvent(address,
                context);
    }

    /**
     * Pairs the Connection with a free-form details string.
     */
    public static ConnectionEvent createConnectionEvent(Connection connection,
                                                        String details) {
        return new ConnectionEvent(connection,
                details);
    }

    /**
     * The UPC event only wraps the processing record it is given.
     */
    public static UPCEvent createUPCEvent(UPCProcessingRecord record) {
        return new UPCEvent(record);
    }

    /**
     * Node events carry nothing but the node name.
     */
    public static NodeEvent createNodeEvent(String nodeName) {
        return new NodeEvent(nodeName);
    }

}
