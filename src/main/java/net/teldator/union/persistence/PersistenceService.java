package net.teldator.union.persistence;

import java.util.List;

import net.teldator.union.api.Account;
import net.teldator.union.core.Component;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.diagnostic.DiagnosticWriter;

/**
 * The PersistenceService provides room, server, and account-related database storage
 * access. The service can be thought of as a caching layer that coordinates individual
 * datasources.
 *
 */
public interface PersistenceService extends Component {
    /**
     * Registers a client as an observer of an account. Observers are notified when
     * the account logs in, logs off or is removed.
     * @param userID The account to observe.
     * @param client The client that will be observing changes.
     * @return A status code indicating the result of the operation.
     * @throws DatasourceException if an error occurs with the datasource.
     */    
    public String observeAccount(String userID, LocalClient client) throws DatasourceException;
    
    /**
     * Stops a client from observing an account.
     * @param userID The account to stop observing.
     * @param client The client that will no longer be observing.
     * @return A status code indicating the result of the operation.
     * @throws DatasourceException if an error occurs with the datasource.
     */    
    public String stopObservingAccount(String userID, LocalClient client) throws DatasourceException;

    /**
     * Creates an account if no database error occurs.
     * @param userID
     * @param password
     * @return A status code indicating the result.
     * @throws DatasourceException if an error occurs with the datasource.
     */
    public String createAccount(String userID, String password)
    throws DatasourceException;

	/**
	 * Retrieves an account if it is found in the datasource.
	 * @param userID The account to be retrieved.
	 * @return A UserAccount instance, or null if the account was not found.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public UserAccount getAccount(String userID)
    throws DatasourceException;

	/**
	 * Determines if the given user account exists.
	 * @param userID The user to search for.
	 * @return true if the user exists in the datasource, false if the user
	 * does not exist.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public boolean containsAccount(String userID)
    throws DatasourceException;

	/**
	 * Removes a user account. If the account is logged in, the user is logged off.
	 * @param userID The username for the account to be removed.
	 * @param password The password for the account to be removed.
	 * @return A status code indicating the result.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public String removeAccount(String userID, String password)
    throws DatasourceException;

	/**
	 * Commits changes to an account to the datastore.
	 * @param u The account to be saved.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void saveAccount(Account u) throws DatasourceException;
    
    public void clearCache();

	/**
	 * Return a list of all UserAccount instances managed by this datasource.
	 * @return Returns a List of UserAccount instances. If no UserAccount
	 * instances exist an empty List will be returned.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public List getAccounts() throws DatasourceException;

	/**
	 * Changes the password on a user account if the account is accessible
	 * by the datasource.
	 * @param userID The user whose password will be changed.
	 * @param password The old password.
	 * @param newPassword The new password for the user.
	 * @return A status code indicating the result.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public String changePassword(String userID, String password, String newPassword)
    throws DatasourceException;

    public String loginAccount(LocalClient client, String userID, String password)
    throws DatasourceException;

    /**
     * Logoff an account
     * @param client
     * @param u
     * @param password
     * @return SUCCESS if logoff was OK
     * @throws DatasourceException
     */
    public String logoffAccount(LocalClient client, Account u, String password)
    throws DatasourceException;

	/**
	 * Retrieves all attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void loadAccountAttributes(Account u)
    throws DatasourceException;

	/**
	 * Retrieves all global attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void loadGlobalAccountAttributes(Account u)
    throws DatasourceException;

	/**
	 * Retrieves all room attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void loadRoomAccountAttributes(Account u, String roomID)
    throws DatasourceException;

	/**
	 * Commits a user attribute to the datastore.
	 * @param u The user account to save the attribute for.
	 * @param attr The attribute to be saved.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void saveAccountAttribute(Account u, Attribute attr)
    throws DatasourceException;

	/**
	 * Removes a user attribute from the datasource.
	 * @param u The user account to remove the attribute for.
	 * @param attr The attribute to be removed.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void removeAccountAttribute(Account u, Attribute attr)
    throws DatasourceException;

	/**
	 * Retrieves all attributes for a room.
	 * @param room The room to load attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void loadRoomAttributes(LocalRoom room) throws DatasourceException;

	/**
	 * Saves a room attribute to the datasource.
	 * @param room The room to save the attribute to.
	 * @param attr The attribute to save.
	 * @throws DatasourceException if an error occurs with the datasources.
	 */
    public void saveRoomAttribute(LocalRoom room, Attribute attr) throws DatasourceException;

	/**
	 * Removes an attribute value from an room in the datasource.
	 * @param room The room to remove the attribute for.
	 * @param attr The attribute value to be removed from the datasource.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
    public void removeRoomAttribute(LocalRoom room, Attribute attr) throws DatasourceException;
    
    public void saveServerAttribute(Attribute attr) throws DatasourceException;
    public void removeServerAttribute(Attribute attr) throws DatasourceException;
    public void loadServerAttributes(LocalServer server) throws DatasourceException;
    
    public void runDiagnostic(DiagnosticWriter writer);

    public void releaseAccount(Account u);
}
