package net.teldator.union.api;

import java.util.List;
import java.util.Set;

import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.def.ModuleDef;
import net.teldator.union.core.def.RoomDef;
import net.teldator.union.core.event.RemoteEventProducer;
import net.teldator.union.core.exception.AccountNotFoundException;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.CreateModuleException;
import net.teldator.union.core.exception.CreateRoomException;
import net.teldator.union.core.exception.ModuleAlreadyExistsException;
import net.teldator.union.core.exception.ModuleNotFoundException;
import net.teldator.union.core.exception.RoomAlreadyExistsException;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.filter.Filter;

/**
 * The Server interface represents a Union server. It gives access to the rooms, clients, accounts, modules and 
 * other objects managed by the server.
 */
public interface Server extends AttributeHolder, RemoteEventProducer {

    /**
     * Sends a message to the Clients in the server.
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage(String messageName, String... args);
    
    /**
     * Sends a message to the Clients in the server that are allowed by the provided filter.
     * @param filter the filter determining whether the message should be sent to a particular client
     * @param messageName the name of the message to send
     * @param args the arguments of the message
     */
    public void sendMessage(Filter filter, String messageName, String... args);
    
    /**
     * Returns <i>true</i> if the server has been shutdown.
     * @return true if the server has been shutdown
     */
    public boolean isShutdown();

    /**
     * Gets a room based on the provided ID.
     * @param roomID identifies the room
     * @return the Room object corresponding to the roomID
     * @throws RoomNotFoundException if the server has no room with the specified roomID currently defined
     */
    public Room getRoom( String roomID ) throws RoomNotFoundException;

    /**
     * Gets all rooms defined for the Server
     * @return a list of all Room objects
     */
    public List getRooms();
    
    /**
     * Gets all rooms defined for the Server with the specified qualifier.
     * @return the qualified Rooms
     */
    public List getRooms( String roomQualifier );
    
    /**
     * Creates a Room.
     * @param roomDef the properties of the room
     * @return the created Room object
     * @throws RoomAlreadyExistsException if a room with the specified ID already exists
     * @throws CreateRoomException if the room creation fails
     */
    public Room createRoom( RoomDef roomDef ) throws RoomAlreadyExistsException, CreateRoomException;

    /**
     * Shuts down a room.
     * @param roomID identifies the room to shutdown
     * @param reason the reason for the shutdown
     * @return a status indicating whether the room was shutdown or not
     */
    public String shutdownRoom( String roomID, String reason ) throws RoomNotFoundException;

    /**
     * Checks if a room with the specified ID exists.
     * @param roomID identifies the room
     * @return true if the room exists
     */
    public boolean containsRoom( String roomID );
    
    /**
     * Checks if a client with the specified ID exists.
     * @param clientID the clientID to verify
     */
    public boolean containsClient( String clientID );
    
    /**
     * Gets all Clients connected to the Server
     * @return a set of all Client objects
     */
    public Set getClients();

    /**
     * Gets the Client object with the associated clientID
     * @return a Client object whose ID matches the provided clientID
     * @throws ClientNotFoundException if no Client with the specified ID exists
     */
    public Client getClient( String clientID ) throws ClientNotFoundException;
    
    /**
     * Gets the Client object with the associated userID
     * @return a Client object whose userID matches the provided userID
     * @throws ClientNotFoundException if no Client with the specified userID exists
     */
    public Client getClientByUserID( String userID ) throws ClientNotFoundException;

    /**
     * Creates a Module
     * @param moduleDef the properties of the module
     * @return the created Module object
     * @throws ModuleAlreadyExistsException if a Module with the specified ID already exists
     * @throws CreateModuleException if the Module creation fails
     */
    public Module createModule( ModuleDef moduleDef ) throws ModuleAlreadyExistsException, CreateModuleException;

    /**
     * Gets a Module by ID
     * @param moduleName identifies the module
     * @return the Module object
     * @throws ModuleNotFoundException if no module with the specified ID exists
     */
    public Module getModule( String moduleName ) throws ModuleNotFoundException;

    /**
     * Shuts down a module by ID.
     * @param moduleID identifies the module
     * @throws ModuleNotFoundException if no module with the specified ID exists
     */
    public void shutdownModule( String moduleID ) throws ModuleNotFoundException;
    
    /**
     * Returns the Union version as a string
     * @return The Union version as a string
     */
    public String getVersion();

    /**
     * Gets the time, in milliseconds, when the Server started.
     * @return the start time.
     */
    public long getStartTime();

    /**
     * Gets the current number of Clients connected to the Server.
     * @return current number of clients
     */
    public int getNumClients();

    /**
     * Gets the current number of Clients connected to the Server of a particular type.
     * @return current number of clients
     */
    public int getNumClientsTotal( String clientType );

    /**
     * Gets the current number of unique Clients connected to the Server of a particular type.
     * @return current number of clients
     */
    public int getNumClientsUnique( String clientType );

    /**
     * Gets the number of rooms currently associated with the Server.
     * @return the number of rooms.
     */
    public int getNumRooms();

    /**
     * Gets the number of Clients that have connected to the server since it started.
     * @return the number of clients.
     */
    public int getLifetimeNumClients();

    /**
     * Gets the number of rooms that have been associated with the server since it started.
     * @return the number of rooms.
     */
    public int getLifetimeNumRooms();
    
    /**
     * Gets the current Request being processed by the Server
     * @return the current request
     */
    public Request getCurrentRequest();
    
    /**
     * Determines whether the Account exists
     * @param userID the userID associated with the Account
     * @return true if the Account exists
     */
    public boolean containsAccount( String userID );
    
    /**
     * Gets the Account with the associated userID.
     * @param userID the userID associated with the Account
     * @return the Account
     * @throws AccountNotFoundException if no Account with the specified userID exists
     */
    public Account getAccount( String userID ) throws AccountNotFoundException;
    
    /**
     * Determines whether a user account is online (logged in via a Client object).
     * @param userID the user ID associated with the Account object
     * @return true if the account is online
     */
    public boolean isAccountOnline( String userID );
    
    /**
     * Creates a new Account with the given userID and password.
     * @param userID the userID of the account
     * @param password the password of the account
     * @return a String value indicating success or failure
     */
    public String createAccount( String userID, String password );

    /**
     * Removes an Account
     * @param userID - the userID associated with the Account
     * @param password - the password associated with the Account
     * @return - a String value indicating success or failure
     */
    public String removeAccount( String userID, String password );

    /**
     * Clears the local Account object cache.
     */
    public void clearAccountCache();

    /**
     * Gets a list of the users known to the server.
     * @return a List of users
     */
    public List getUsers();
    
    /**
     * Changes the password for an existing Account
     * @param userID the userID of the account
     * @param oldPassword the old password for the account
     * @param newPassword the new password for the account
     * @return the status code of the change attempt
     */
    public String changeAccountPassword( String  userID, String  oldPassword, String  newPassword );
    
    /**
     * Shutdown the Union Server.
     */
    public void shutdownServer();

    /**
     * Gets the Security object of the server
     * @return a reference to the security object
     */    
    public Security getSecurity();
    
    /**
     * Gets the UPC message processor for the server.
     * @return the server's UPC message processor
     */    
    public UPCProcessor getUPCMessageProcessor();

    /**
     * Gets the Cluster object of the server
     * @return a reference to the Cluster object
     */
    public Cluster getCluster();
}
