package net.teldator.union.api;

import java.util.Set;

import net.teldator.union.cluster.ClusterRole;
import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.event.RemoteEventProducer;
import net.teldator.union.filter.Filter;

/**
 * Represents a room on the server.
 */
public interface Room extends AttributeHolder, RemoteEventProducer {
    
    /**
     * The name of the attribute defining the maximum number of clients allowed in a room.
     */
    public static final String ATTR_MAX_CLIENTS = "_MAX_CLIENTS";
    
    /**
     * The name of the attribute defining whether the room shuts down when it becomes empty.
     */
    public static final String ATTR_DIE_ON_EMPTY = "_DIE_ON_EMPTY";
    
    /**
     * The name of the attribute defining the maximum update level for a room.
     */
    public static final String ATTR_MAX_UPDATE_LEVEL = "_MAX_UL";
    
    /**
     * The name of the attribute that defines the password required to join or observe a room.
     */
    public static final String ATTR_PASSWORD = "_PASSWORD";
    
    /**
     * The name of the attribute indicating the cluster participation type of the Room.
     */
    public static final String ATTR_CLUSTER_TYPE = "_CLUSTER_TYPE";
    
    /**
     * The name of the attribute defining the roomID of the corresponding room in the cluster.
     */
    public static final String ATTR_CLUSTER_SYNC_ROOM = "CLUSTER_SYNC_ROOM";
    
    /**
     * <p>Returns true if a Client exists in the room.</p>
     * 
     * @param client the Client to check
     * @return true if the Client is in the room, false otherwise
     */
    public boolean containsClient( Client client );
    
    /**
     * <p>Returns true if a Client is observing the room.</p>
     * 
     * @param client the Client to check
     * @return true if the Client is observing the room, false otherwise
     */
    public boolean containsObserver( Client client );

    /**
     * Gets the number of clients currently in the room.
     * @return int the number of clients in the room.
     */
    public int getNumClients( );

    /**
     * Gets a set containing all clients currently in the room.
     * @return Set the set of clients.
     */
    public Set getClients( );

    /**
     * Gets the number of clients currently observing the room.
     * @return int the number of clients observing the room.
     */
    public int getNumObservers();
    
    /**
     * Sends a message to the clients in the room.
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage( String messageName, String... args );
    
    /**
     * Sends a message to the clients in the room that pass the filter.
     * @param filter a filter that controls which clients get the message
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage( Filter filter, String messageName, String... args );

    /**
     * Sends a message to the given clients.
     * @param clientsToReceiveMessage the clients to receive the message
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage( Set clientsToReceiveMessage, String messageName, String... args );

    /**
     * Returns the simple ID of the room.
     * @return the room ID.
     */
    public String getSimpleID();

    /**
     * Returns the qualified ID of the room.
     * @return the room ID. 
     */
    public String getQualifiedID();
    
    /**
     * Returns the ID of the owner of this room.
     * @return the owner ID
     */
    public String getOwnerID();

    /**
     * Returns the time, in milliseconds, when this room was created.
     * @return the creation time.
     */
    public long getCreationTime();

    /**
     * Shuts down the room.
     */
    public void shutdownRoom();

    /**
     * Restarts the room.
     */
    public void restart();

    /**
     * Returns <em>true</em> if the room has been initialized.
     * @return true if initialization has been performed
     */
    public boolean isInitialized();

    /**
     * Indicates whether the Room has been shutdown.
     * @return true if the room has been shutdown, false otherwise.
     */
    public boolean isShutdown();

    /**
     * Returns the cluster participation role of the room
     * @return cluster participation role
     */
    public ClusterRole getClusterRole();

}
