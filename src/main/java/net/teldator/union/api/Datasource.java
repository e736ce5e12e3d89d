package net.teldator.union.api;

import java.util.List;

import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.DatasourceContext;
import net.teldator.union.core.exception.DatasourceException;

/**
 * Defines the required functionality of a Union datasource.
 */
public interface Datasource {
    
    /**
     * Initializes the datasource. References to other objects contained in the system are available from the DatasourceContext.
     * @param context provides access to context objects 
     * @return true if initialization was successful, false if the datasource should not be used.
     */
    public boolean init( DatasourceContext context );

    /**
     * Shuts down the datasource.
     */
    public void shutdown();
    
    /**
     * Creates a new account with the associated userID and password.
     * @param userID the userID of the account.
     * @param password the password for the account
     * @return a status code
     * @throws DatasourceException
     */
    public String createAccount( String userID, String password ) throws DatasourceException;
    
    /**
     * Checks to see if an account with the userID already exists.
     * @param userID the userID to check
     * @return true if the account exists
     * @throws DatasourceException
     */
    public boolean containsAccount( String userID ) throws DatasourceException;
    
    /**
     * Saves an account to the datasource.
     * @param account the account to save
     * @return a status code
     * @throws DatasourceException
     */
    public String saveAccount( Account account ) throws DatasourceException;

    /**
     * Gets the password for a corresponding userID.
     * @param userID the userID
     * @return the password
     * @throws DatasourceException
     */
    public String getPassword( String userID ) throws DatasourceException;
    
    /**
     * Loads all attributes for the specified Account into the Account object.
     * @param account
     * @throws DatasourceException
     */
    public void loadAllAccountAttributes( Account account ) throws DatasourceException;
    
    /**
     * Loads only server-wide attributes for the specified account.
     * @param account
     * @throws DatasourceException
     */
    public void loadAccountGlobalAttributes( Account account ) throws DatasourceException;

    /**
     * Loads only room-specific attributes for the specified account and room.
     * @param account
     * @param roomID
     * @throws DatasourceException
     */
    public void loadAccountRoomAttributes( Account account, String roomID ) throws DatasourceException;

    /**
     * Saves a new or modifies an existing attribute associated with an Account in the datasource.
     * @param account the account owning the attribute
     * @param attribute the attribute to save
     * @throws DatasourceException 
     */
    public void saveAccountAttribute( Account account, Attribute attribute ) throws DatasourceException;
    
    /**
     * Removes an attribute associated with an Account from the datasource.
     * @param account the account owning the attribute
     * @param attribute the attribute to remove
     * @throws DatasourceException 
     */
    public void removeAccountAttribute( Account account, Attribute attribute ) throws DatasourceException;

    /**
     * Loads an account from the datasource into an Account object.
     * @param account
     * @throws DatasourceException
     */
    public void loadAccount( Account account ) throws DatasourceException;
    
    /**
     * Removes an account with the associated userID from the datasource.
     * @param userID the userID to remove
     * @return a status code
     * @throws DatasourceException
     */
    public String removeAccount( String userID ) throws DatasourceException;
    
    /**
     * Returns a list of the accounts stored in the datasource.
     * @throws DatasourceException
     */
    public List getAccounts( ) throws DatasourceException;
    
    /**
     * Loads the attributes of a room.
     * @param room
     * @throws DatasourceException
     */
    public void loadRoomAttributes( Room room ) throws DatasourceException;

    /**
     * Saves a room attribute to the datasource.
     * @param room
     * @param attribute
     * @throws DatasourceException
     */
    public void saveRoomAttribute( Room room, Attribute attribute) throws DatasourceException;
    
    /**
     * Removes a room attribute from the datasource.
     * @param room
     * @param attribute
     * @throws DatasourceException
     */
    public void removeRoomAttribute( Room room, Attribute attribute ) throws DatasourceException;

    /**
     * Saves a server attribute to the datasource.
     * @param attribute
     * @throws DatasourceException
     */
    public void saveServerAttribute( Attribute attribute ) throws DatasourceException;

    /**
     * Removes a server attribute from the datasource.
     * @param attribute
     * @throws DatasourceException
     */
    public void removeServerAttribute( Attribute attribute ) throws DatasourceException;
    
    /**
     * Loads the server attributes.
     * @param server
     * @throws DatasourceException
     */
    public void loadServerAttributes( Server server ) throws DatasourceException;
}
