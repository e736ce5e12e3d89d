package net.teldator.union.api;

import java.util.Set;

import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.event.EventProducer;
import net.teldator.union.core.exception.RoomNotFoundException;

/**
 * <p>Represents a user connected to the server.</p>
 */
public interface Client extends AttributeHolder, EventProducer {

    /**
     * The name of the Client attribute that indicates the time that the client connected to the server.
     */
    public static final String ATTR_CONNECTTIME = "_CT";

    /**
     * The name of the Client attribute that identifies the Union gateway this Client is connected to.
     */
    public static final String ATTR_GATEWAYID = "_GATEWAY_ID";
    
    /**
     * The name of the Client attribute that identifies the Union gateway type that this Client is connected to.
     */
    public static final String ATTR_GATEWAYTYPE = "_GATEWAY_TYPE";
    
    /**
     * The name of the Client attribute that identifies the type of connection
     */
    public static final String ATTR_CONNECTIONTYPE = "_CONNECTION_TYPE";
    
    /**
     * The name of the Client attribute that identifies the type of client that owns this Client object.
     */
    public static final String ATTR_TYPE= "_CLIENT_TYPE";
   
    /**
     * The name of the Client attribute that identifies the User Agent of this Client.
     */
    public static final String ATTR_USERAGENT= "_USERAGENT";
    
    /**
     * The name of the Client attribute that identifies the UPC protocol version of the client
     */
    public static final String ATTR_UPC_VERSION = "_UPC_VERSION";
    
    /**
     * The name of the Client attribute that identifies the IP address from where the client has connected
     */
    public static final String ATTR_IP = "_IP";
    
    /**
     * The name of the Client attribute that identifies the time the client was last active
     */
    public static final String ATTR_LASTACTIVE = "_LASTACTIVE";
    
    /**
     * The name of the Client attribute that identifies this Client's update levels for different rooms.
     */
    public static final String ATTR_UPDATE_LEVEL = "_UL";

    /**
     * The name of the Client attribute that identifies this Client's security roles.
     */
    public static final String ATTR_ROLES = "_ROLES";

    /**
     * Adds the Client to a room.
     * @param roomID identifies the room
     * @param password the password
     * @throws RoomNotFoundException
     * @return the status code of the join attempt
     */
    public String joinRoom( String roomID, String password ) throws RoomNotFoundException;

    /**
     * Removes a Client from a room.
     * @param roomID identifies the room
     * @throws RoomNotFoundException
     * @return the status code of the leave attempt
     */
    public String leaveRoom( String roomID ) throws RoomNotFoundException;

    /**
     * Adds a Client to a room as an observer.
     * @param roomID identifies the room
     * @param password the password
     * @throws RoomNotFoundException
     * @return the status code of the observe attempt
     */
    public String observeRoom( String roomID, String password ) throws RoomNotFoundException;

    /**
     * Removes a Client from a room as an observer.
     * @param roomID identifies the room
     * @throws RoomNotFoundException
     * @return the status code of the stop observing attempt
     */
    public String stopObservingRoom( String roomID ) throws RoomNotFoundException;

    /**
     * Sends a message to the client.
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage( String messageName, String... args );

    /**
     * Get the clientID that uniquely identifies this Client.
     * @return the clientID
     */
    public String getClientID();

    /**
     * Get the userID of this Client. 
     * @return the userID
     */
    public String getUserID();
    
    /**
     * Gets the Account associated with this Client
     * @return the Account
     */
    public Account getAccount();

    /**
     * Shuts down the Client.
     */
    public void shutdown(boolean enableGC);

    /**
     * Shuts down the Client.
     */
    public void shutdown();

    /**
     * Returns the rooms this Client is currently a member of.
     * @return a set of rooms
     */
    public Set getRoomList();

    /**
     * Gets a representative address for the Client.
     * @return the address
     */
    public String getAddress();
    
    /**
     * Logs the Client in using a specific userID and password combination.
     * @param userID
     * @param password
     * @return the status code of the login attempt
     */
    public String login( String userID, String password );
    
    /**
     * Logs the Client off using a specific userID.
     * @param userID
     * @return the status code of the logoff attempt
     */
    public String logoff( String userID );
    
    /**
     * Returns true if the Client is logged in
     * @return true or false;
     */
    public boolean isLoggedIn();

    /**
     * Indicates whether the Client is an "admin" client or not
     * @return true or false indicating admin status
     */
    public boolean isAdmin();
    
    /**
     * Gets the system time when the Client last sent a heartbeat
     * @return system time in milliseconds
     */
    public long getLastHeartbeatActive();

    /**
     * Gets the system time when this Client first became connected to the server
     * @return system time in milliseconds
     */
    public long getConnectToServerTime();

    /**
     * Sets a Clients update level for a particular room.
     * @param roomID the ID of the room
     * @param level the update level
     */
    public void setUpdateLevels(String roomID, int level);

    /**
     * Gets a Clients update level for a specified room.
     * @param roomID the ID of the room
     * @return level the update level
     */
    public Integer getUpdateLevels(String roomID);

    /**
     * Returns true if the client has been shutdown.
     * @return true if the client is shutdown.
     */
    public boolean isShutdown();
}
