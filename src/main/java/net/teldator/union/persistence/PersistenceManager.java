package net.teldator.union.persistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.teldator.union.api.Account;
import net.teldator.union.api.Datasource;
import net.teldator.union.api.Request;
import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.AccountContext;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.Union;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.DatasourceContextImpl;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ServerInitContext;
import net.teldator.union.core.def.DataSourceDef;
import net.teldator.union.core.def.DataSourceDefList;
import net.teldator.union.core.def.AccountScopeDef;
import net.teldator.union.core.def.RoomScopeDef;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.Util;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public class PersistenceManager extends BaseComponent implements PersistenceService {
    
	private static final String ALREADY_OBSERVING = "ALREADY_OBSERVING";
	private static final String SUCCESS = "SUCCESS";
	private static final String ACCOUNT_NOT_FOUND = "ACCOUNT_NOT_FOUND";
	private static final String AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
	private static final String NOT_OBSERVING = "NOT_OBSERVING";
	
	private static Logger log = Logger.getLogger(PersistenceManager.class);

	private List datasources;
	// Fallback datasource: the only configured datasource, or the last one
	// when several are configured.
	private LoggingDatasource defaultDatasource;
	// Datasource that handles accounts: the one configured with accounts
	// enabled, otherwise the default datasource.
	private LoggingDatasource primaryDatasource;
	private boolean singleDatasource;

	// Registered attribute scopes and mapped to the appropriate datasource
	private Map roomDatasources;
	private Map accountDatasources;
	private Map serverDatasources;

	// A map of the accounts being observed. Structured as follows:
	// observers[userID] = <LocalClient1, LocalClient2, ..., LocalClientN>
	private Map accountObservers;

	// ReadWriteLock to protect access to accountObservers
	private ReentrantReadWriteLock observerLock;
	
	// Cached accounts keyed by userID, each with a reference count.
	private Map accountCache;

	@Override
	public String observeAccount(String userID, LocalClient client) throws DatasourceException {	
		String status = null;
		observerLock.writeLock().lock();		
		try {
			if(accountObservers.containsKey(userID) && 
			   ((Set)accountObservers.get(userID)).contains(client))
				status = ALREADY_OBSERVING;
			else if(!containsAccount(userID))
				status = ACCOUNT_NOT_FOUND;
			else {
				// Create a collection for this userID if one does not exist.
				if(!accountObservers.containsKey(userID))
					accountObservers.put(userID, new HashSet());				
				// Add the client.
				((Set)accountObservers.get(userID)).add(client);
				// Send an ACK.
				UPCMessage upc = new UPCMessage(UPCMethod.S2C_ACCOUNT_OBSERVED.id);
				upc.addArg(userID, true);
				client.send(upc);
				
				status = SUCCESS;			
			}
		} finally {
			observerLock.writeLock().unlock();
		}
		return status;
	}
	
	
	@Override
	public String stopObservingAccount(String userID, LocalClient client) throws DatasourceException {
		String status = null;
		
		observerLock.writeLock().lock();
		try {
			if(!containsAccount(userID)) 
				status = ACCOUNT_NOT_FOUND;			
			else if(!accountObservers.containsKey(userID) ||
					!((Set)accountObservers.get(userID)).contains(client)) 
				status = NOT_OBSERVING;	
			else {
				((Set)accountObservers.get(userID)).remove(client);					
				// Free up memory.
				if(((Set)accountObservers.get(userID)).isEmpty())
					accountObservers.remove(userID);
				// Send an ACK.
				UPCMessage upc = new UPCMessage(UPCMethod.S2C_STOPPED_OBSERVING_ACCOUNT.id);
				upc.addArg(userID, true);
				client.send(upc);

				status = SUCCESS;
			}

			
		} finally {
			observerLock.writeLock().unlock();
		}

		return status;
	}

	/**
	 * Creates an account if no database error occurs.
	 * @param userID
	 * @param password
	 * @return A status code indicating the result.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public String createAccount(String userID, String password) 
		throws DatasourceException
	{
		try { return primaryDatasource.createAccount(userID, password); }
		catch(DatasourceException e) { 
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		}				
	}

	/**
	 * Retrieves an account from the cache, or loads it from the datasource.
	 * A cache hit adds a reference to the cached account.
	 * @param userID The account to be retrieved.
	 * @return The account, or null if it was not found.
	 */
	@Override
	public UserAccount getAccount(String userID) 
	throws DatasourceException {
		
		UserAccount u = null;
				
		synchronized(accountCache) {
		
			AccountContext ctx = (AccountContext)accountCache.get(userID);

			if(ctx != null) {
				ctx.getCache().increment();
				u = ctx.getAccount();
				if(log.isDebugEnabled())
					log.debug("Account cache [hit] for userID [" + userID + "]" +
								" current references now [" + 
									ctx.getCache() + "]");
			} else {
				if(log.isDebugEnabled())
					log.debug("Account cache [miss] for userID [" + userID + "]");			
				
				try {
					if (primaryDatasource.containsAccount(userID)) {
						u = new UserAccount(userID);				

						u.setPassword(primaryDatasource.getPassword(userID));
						primaryDatasource.loadAccount(u);					
						loadAccountAttributes(u);

						accountCache.put(userID, new AccountContext(u));
					}
									
				} catch(DatasourceException e) { 
					log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
							" threw an Exception.", e);
					throw e;
				}
			}
						
		}
					
		return u;
		
	}
		
	
	/**
	 * Determines if the given user account exists.
	 * @param userID The user to search for.
	 * @return true if the user exists in the datasource, false if the user
	 * does not exist.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public boolean containsAccount(String userID) 
		throws DatasourceException 
	{	
		try { return primaryDatasource.containsAccount(userID); }
		catch(DatasourceException e) { 
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		}		
	}
	
	/**
	 * Removes a user account. If the account is logged in, the user is logged off.
	 * @param userID The username for the account to be removed.
	 * @param password The password for the account to be removed.
	 * @return A status code indicating the result.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public String removeAccount(String userID, String password) 
		throws DatasourceException 
	{	
		try {
			Request currentRequest = Union.getInstance().getServer().getCurrentRequest();
			// Only requests from admin clients skip the password check.
			if(
				(currentRequest == null) || 
				!(currentRequest.getClient().isAdmin())
			) {			 									
				// Retrieve the account.
				UserAccount u = getAccount(userID); 

				// Ensure that the account exists, and that the passwords match.
				if(u == null) {
					return ACCOUNT_NOT_FOUND;
				} else if(!passwordMatches(password, u.getPassword())) {
					u.dispose();
					return AUTHORIZATION_FAILED;					
				}				
			}
			
			// If it is logged in, log it off.
			if(Union.getInstance().getServer().containsLoggedInAccount(userID)) {
				try {
					Union.getInstance().getServer().getLoggedInClient(userID).logoff(password);
				} catch( ClientNotFoundException e ) {
					// Do nothing
				}
			}
			
			// Notify interested clients that the account is gone.
			observerLock.readLock().lock();
			try {
				if(accountObservers.containsKey(userID)) {
					UPCMessage upc = new UPCMessage(UPCMethod.S2C_ACCOUNT_REMOVED.id);
					upc.addArg(userID);
					for(Iterator i = ((Set)accountObservers.get(userID)).iterator(); i.hasNext(); ) 
						((LocalClient)i.next()).send(upc);
				}
			} finally {
				observerLock.readLock().unlock();
			} 
			
			synchronized(accountCache) {
				accountCache.remove(userID);
			}
			
			return primaryDatasource.removeAccount(userID);

		}
		catch(DatasourceException e) {
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		}	
	}
	
	/**
	 * Commits changes to an account to the datastore.
	 * @param u The account to be saved.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void saveAccount(Account u) throws DatasourceException {
		try { 
			primaryDatasource.saveAccount(u); 
		} catch(DatasourceException e) { 
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e; 
		}
	}
	
	@Override
	public void clearCache() {
		accountCache.clear();
	}
	
	/**
	 * Return a list of all UserAccount instances managed by this datasource.
	 * @return Returns a List of UserAccount instances. If no UserAccount 
	 * instances exist an empty List will be returned.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public List getAccounts() throws DatasourceException {
		try { 			
				List accounts = primaryDatasource.getAccounts();
				if(accounts == null)
					accounts = new ArrayList();
				return accounts;	
		} catch(DatasourceException e) { 
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e; 
		}
	}
	
	/**
	 * Changes the password on a user account if the account is accessible
	 * by the datasource.
	 * @param userID The user whose password will be changed.
	 * @param password The old password.
	 * @param newPassword The new password for the user.
	 * @return A status code indicating the result.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public String changePassword(String userID, String password, String newPassword) 
		throws DatasourceException 
	{	
		try {
			Request currentRequest = Union.getInstance().getServer().getCurrentRequest();
			// Retrieve the account.
			UserAccount u = getAccount(userID);

			// Ensure that the account exists.
			if(u == null) {
				return ACCOUNT_NOT_FOUND;
			} else if(
					// Only requests from admin clients skip the password check.
					(currentRequest == null) || 
					!(currentRequest.getClient().isAdmin())
					) {
				if(!passwordMatches(password, u.getPassword())) {
					u.dispose();
					return AUTHORIZATION_FAILED;
				}
			}

			u.setPassword(newPassword);
			u.dispose();
			return primaryDatasource.saveAccount(u);
		}
		catch(DatasourceException e) {
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;		
		}
	}

	@Override
	public String loginAccount(LocalClient client, String userID, String password) 
		throws DatasourceException 
	{	
		try {
			String status = null;
			
			UserAccount u = getAccount(userID);

			if(u == null) 
				status = ACCOUNT_NOT_FOUND;
			else if(!passwordMatches(password, u.getPassword())) {
				u.dispose();
				status = AUTHORIZATION_FAILED;
			}
			else {
				client.setAccount(u);
				u.setClient(client);
				status = SUCCESS;
				
				observerLock.readLock().lock();
				try {
					if(accountObservers.containsKey(userID)) {
						UPCMessage upc = new UPCMessage(UPCMethod.S2C_LOGGED_IN.id);
						upc.addArg(client.getClientID());
						upc.addArg(userID, true);
						upc.addArg(u.serializeAttributeMap(), true);
						for(Iterator i = ((Set)accountObservers.get(userID)).iterator(); i.hasNext(); ) 
							((LocalClient)i.next()).send(upc);
					}
				} finally {
					observerLock.readLock().unlock();
				}

			}

			return status;

		}
		catch(DatasourceException e) {
			log.error("Datasource [" + primaryDatasource.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;		
		}
	}
	
	@Override
	public String logoffAccount(LocalClient client, Account u, String password)
		throws DatasourceException {
	
		String status = null;
		
		Request currentRequest = Union.getInstance().getServer().getCurrentRequest();
		
		boolean isAdmin = false, isSelfLogoff = false;
		
		if(currentRequest != null) {
			isAdmin = currentRequest.getClient().isAdmin();
			
			isSelfLogoff = currentRequest.getUPCMessage().getMethod().equals(UPCMethod.C2S_LOGOFF.id) &&   	  
						   	(currentRequest.getClient().equals(client)) &&
						   	(currentRequest.getUPCMessage().getArgText(0).equals(u.getUserID()));

		}
														
		if(isAdmin || isSelfLogoff || passwordMatches(password, u.getPassword())) {										

			observerLock.readLock().lock();
			try {
				if(accountObservers.containsKey(u.getUserID())) {
					UPCMessage upc = new UPCMessage(UPCMethod.S2C_LOGGED_OFF.id);
					upc.addArg(client.getClientID());
					upc.addArg(u.getUserID(), true);
					for(Iterator i = ((Set)accountObservers.get(u.getUserID())).iterator(); i.hasNext(); ) 
						((LocalClient)i.next()).send(upc);
				}
			} finally {
				observerLock.readLock().unlock();
			}
						
			releaseAccount(u);
			
			status = SUCCESS;
		} else {		
			status = AUTHORIZATION_FAILED;
		}
		return status;

	}		
	

	/** Drops a reference to a cached account, removing it when none remain. */
	@Override
	public void releaseAccount(Account u) {
		synchronized(accountCache) {						
			AccountContext ctx = (AccountContext)accountCache.get(u.getUserID());
			if(ctx != null) {
				if(ctx.getCache().decrement() <= 0)
					accountCache.remove(u.getUserID());
			} else {
				log.warn("A dispose was attempted on account [" + u.getUserID() + "]" +
						" but no reference was in the cache. Ensure you are only calling dispose()" +
						" on an account retrieved through Server.getAccount(userID) and you are only" +
						" calling dispose() once per retrieval. If retrieving an account with" +
						" Client.getAccount() dispose must NOT be called.");
			}			
		}		
	}

	/**
	 * Retrieves all attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void loadAccountAttributes(Account u) 
		throws DatasourceException
	{
		LoggingDatasource ds = null;
		for(Iterator i = datasources.iterator(); i.hasNext(); ) {
			ds = (LoggingDatasource)i.next();								
			// Exceptions from one datasource should not prevent the other datasources
			// from attempting the operation.
			try { ds.loadAllAccountAttributes(u); } 
			catch(DatasourceException e) { 
				log.error("Datasource [" + ds.getDatasourceName() + "]" +
						" threw an Exception.", e);
			} 
		}		
	}

	/**
	 * Retrieves all global attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void loadGlobalAccountAttributes(Account u) 
		throws DatasourceException {
		LoggingDatasource ds = null;
		for(Iterator i = datasources.iterator(); i.hasNext(); ) {
			ds = (LoggingDatasource)i.next();								
			try { ds.loadAccountGlobalAttributes(u); } 
			catch(DatasourceException e) { 
				log.error("Datasource [" + ds.getDatasourceName() + "]" +
						" threw an Exception.", e);
				throw e;
			} 
		}
	}

	/**
	 * Retrieves all room attributes for the specified user.
	 * @param u The user account to retrieve attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void loadRoomAccountAttributes(Account u, String roomID) 		
		throws DatasourceException 
	{
		LoggingDatasource ds = null;
		for(Iterator i = datasources.iterator(); i.hasNext(); ) {
			ds = (LoggingDatasource)i.next();								
			try { ds.loadAccountRoomAttributes(u, roomID); } 
			catch(DatasourceException e) { 
				log.error("Datasource [" + ds.getDatasourceName() + "]" +
						" threw an Exception.", e);
				throw e;
			} 
		}		
	}

	/**
	 * Commits a user attribute to the datastore.
	 * @param u The user account to save the attribute for.
	 * @param attr The attribute to be saved.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void saveAccountAttribute(Account u, Attribute attr) 
		throws DatasourceException
	{
		LoggingDatasource ds = null;
		try {
			ds = findDatasource(accountDatasources, attr.getScope(), attr.getName());
			ds.saveAccountAttribute(u, attr);
		} catch(DatasourceException e) {
			log.error("Datasource [" + ds.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		} 
	}

	/**
	 * Removes a user attribute from the datasource.
	 * @param u The user account to remove the attribute for.
	 * @param attr The attribute to be removed.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void removeAccountAttribute(Account u, Attribute attr) 
		throws DatasourceException
	{
		LoggingDatasource ds = defaultDatasource;
		try {
			ds = findDatasource(accountDatasources, attr.getScope(), attr.getName());
			ds.removeAccountAttribute(u, attr);
		} catch(DatasourceException e) {
			log.error("Datasource [" + ds.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		} 
	}

	/**
	 * Retrieves all attributes for a room.
	 * @param room The room to load attributes for.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void loadRoomAttributes(LocalRoom room) throws DatasourceException {
		LoggingDatasource ds = null;
		for(Iterator i = datasources.iterator(); i.hasNext(); ) {
			ds = (LoggingDatasource)i.next();								
			try { ds.loadRoomAttributes(room); } 
			catch(DatasourceException e) { 
				log.error("Datasource [" + ds.getDatasourceName() + "]" +
						" threw an Exception.", e);
				throw e;
			} 
		}
	}
	
	/**
	 * Saves a room attribute to the datasource.
	 * @param room The room to save the attribute to.
	 * @param attr The attribute to save.
	 * @throws DatasourceException if an error occurs with the datasources.
	 */
	@Override
	public void saveRoomAttribute(LocalRoom room, Attribute attr) throws DatasourceException {
		LoggingDatasource ds = null;
		try {
			ds = findDatasource(roomDatasources, room.getQualifiedID(), attr.getName());
			ds.saveRoomAttribute(room, attr);
		} catch(DatasourceException e) {
			log.error("Datasource [" + ds.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		} 
	}
	
	/**
	 * Removes an attribute value from an room in the datasource.
	 * @param room The room to remove the attribute for.
	 * @param attr The attribute value to be removed from the datasource.
	 * @throws DatasourceException if an error occurs with the datasource.
	 */
	@Override
	public void removeRoomAttribute(LocalRoom room, Attribute attr) throws DatasourceException {
		LoggingDatasource ds = null;
		try {
			ds = findDatasource(roomDatasources, room.getQualifiedID(), attr.getName());
			ds.removeRoomAttribute(room, attr);
		} catch(DatasourceException e) {
			log.error("Datasource [" + ds.getDatasourceName() + "]" +
					" threw an Exception.", e);
			throw e;
		}
	}
	
    @Override
    public void saveServerAttribute(Attribute attr) throws DatasourceException {
        LoggingDatasource ds = null;
        try {
        	ds = getServerDatasource(attr.getName());
            ds.saveServerAttribute(attr);
        } catch(DatasourceException e) {
            log.error("Datasource [" + ds.getDatasourceName() + "]" +
                    " threw an Exception.", e);
            throw e;
        }    	
    }

    @Override
    public void removeServerAttribute(Attribute attr) throws DatasourceException {
    	LoggingDatasource ds = null;
        try {
        	ds = getServerDatasource(attr.getName());
            ds.removeServerAttribute(attr);
        } catch(DatasourceException e) {
            log.error("Datasource [" + ds.getDatasourceName() + "]" +
                    " threw an Exception.", e);
            throw e;
        }  
    }
    
    @Override
    public void loadServerAttributes(LocalServer server) throws DatasourceException {
    	LoggingDatasource ds = null;
		for(Iterator i = datasources.iterator(); i.hasNext(); ) {
			ds = (LoggingDatasource)i.next();								
			try { ds.loadServerAttributes(server); } 
			catch(DatasourceException e) { 
				log.error("Datasource [" + ds.getDatasourceName() + "]" +
						" threw an Exception.", e);
				throw e;
			} 
		}     		
    }
    
    private static boolean passwordMatches(String given, String stored) {
    	if(given == null || stored == null)
    		return false;
    	return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
    			stored.getBytes(StandardCharsets.UTF_8));
    }
    
    private LoggingDatasource getServerDatasource(String attribute) {
    	// Named specifically
    	LoggingDatasource ds = (LoggingDatasource)serverDatasources.get(attribute);
    	if(ds != null)
    		return ds;
    	// Wildcard
    	ds = (LoggingDatasource)serverDatasources.get("*");
    	if(ds != null)
    		return ds;
    	// Default datasource: the only one in the list, or the
    	// last one if there are more than one.
    	return defaultDatasource;  	
    }
    
	private LoggingDatasource findDatasource(Map registeredScopes, String scope, String attr) {
		// Search for an exact name match.
		// e.g. setRoomAttribute("room1", "attr1");
		// A datasource will match if it is registered to
		// receive <attr> for any room's belonging to <scope>.
		if(!singleDatasource) {
			
			Map datasources = (Map)registeredScopes.get(scope);
			
			if(datasources != null) {
				if(datasources.containsKey(attr)) {
					return (LoggingDatasource)datasources.get(attr);
				}
				if(datasources.containsKey("*")) {
					return (LoggingDatasource)datasources.get("*");
				}
			}

			if(!"".equals(scope)) {
				// Search for a qualifier level match.
				// e.g. setRoomAttribute("lobby.room1", "attr1");
				// A datasource will match if it is registered to
				// receive <attr> for the room's qualifier level.
				datasources = (Map)registeredScopes.get(Util.getQualiferScopeFromFQName(scope));
				if(datasources != null) {
					if(datasources.containsKey(attr)) {
						return (LoggingDatasource)datasources.get(attr);
					}
					if(datasources.containsKey("*")) {
						return (LoggingDatasource)datasources.get("*");
					}
				}
			}
			
			// Search for a server level match.		
			// A datasource will match if it is registered to receive
			// any instances of attr.
			datasources = (Map)registeredScopes.get("**");
			if(datasources != null) {
				if(datasources.containsKey(attr)) {
					return (LoggingDatasource)datasources.get(attr);
				}
				if(datasources.containsKey("*")) {
					return (LoggingDatasource)datasources.get("*");
				}
			}
		}
		// Default datasource: the only one in the list, or the
		// last one if there are more than one.
		return defaultDatasource;
	}
	
	public Map getAccountCache() {
		return accountCache;
	}
	
	public boolean loadDatasources(ServerInitContext context) {
		
		accountCache = new HashMap();
		
		DataSourceDefList ddl = context.getModuleDef().getPersistence();
		
		datasources = new ArrayList();
		LoggingDatasource logDS = null;

		roomDatasources = new HashMap();
		accountDatasources = new HashMap();
		serverDatasources = new HashMap();
		accountObservers = new HashMap();
		observerLock = new ReentrantReadWriteLock(false);
				
		for(Iterator dsdefi = ddl.getDataSources().iterator(); dsdefi.hasNext();) {
			DataSourceDef ds = (DataSourceDef)dsdefi.next();
			Datasource rawds = DatasourceLoader.createDatasource(ds.getClassName());

			if(rawds != null) {
				logDS = new LoggingDatasource(rawds);
				logDS.setDatasourceName(ds.getId());
				DatasourceContextImpl dsi = new DatasourceContextImpl();
				dsi.setAttributes(ds.getAttributes());
				if(logDS.init(dsi)) {
					if(ddl.getDataSources().size() > 1) {
						if(ds.getAccountsEnabled())
							primaryDatasource = logDS;
						for(Iterator j = ds.getServerAttributes().iterator(); j.hasNext();) 
							serverDatasources.put((String)j.next(), logDS);	
						for(Iterator j = ds.getRoomAttributes().iterator(); j.hasNext();) {
							RoomScopeDef rso = (RoomScopeDef)j.next();
							Map scope = (Map)roomDatasources.get(rso.getId());
							if(scope == null) {
								scope = new HashMap();
								roomDatasources.put(rso.getId(), scope);
							}
							for(Iterator k = rso.getNames().iterator(); k.hasNext();) {							
								scope.put((String)k.next(), logDS);										
							}
						}
						for(Iterator j = ds.getAccountAttributes().iterator(); j.hasNext();) {
							AccountScopeDef aso = (AccountScopeDef)j.next();
							Map scope = (Map)accountDatasources.get(aso.getId());
							if(scope == null) {
								scope = new HashMap();
								accountDatasources.put(aso.getId(), scope);
							}
							for(Iterator k = aso.getNames().iterator(); k.hasNext();) {							
								scope.put((String)k.next(), logDS);										
							}
						}									
					}
					datasources.add(logDS);
					log.warn("Datasource [" + ds.getId() + "] added to server.");
				}
				else {
					log.fatal("Failed to initalize datasource [" + logDS.getDatasourceName() + "].");
					return false;
				}
			}
			else {
				log.error("Could not load class for datasource [" + ds.getId() + "].");
				return false;
			}
		}
		
		// If there is more than one datasource and none
		// of the datasources were configured to handle
		// accounts then the last datasource in the list
		// will be used.		
		if(datasources.size() == 1) {
			defaultDatasource = (LoggingDatasource)datasources.get(0);
			singleDatasource = true;
		} else if(datasources.size() > 1) {
			defaultDatasource = (LoggingDatasource)datasources.get(datasources.size() - 1);
		}
		
		if(primaryDatasource == null)
			primaryDatasource = defaultDatasource;
		
		return true;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onShutdown() {
		if(datasources != null) {
			for(Iterator i = datasources.iterator(); i.hasNext();) {
				((Datasource)i.next()).shutdown();
			}
			datasources.clear();
		}
		if(roomDatasources != null)
			roomDatasources.clear();
		if(accountDatasources != null)
			accountDatasources.clear();
		if(serverDatasources != null)
			serverDatasources.clear();
		if(accountObservers != null)
			accountObservers.clear();
	}

	@Override
	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("PersistenceManager");
		super.runDiagnostic(writer);
		synchronized(datasources) {
			for(Iterator i = datasources.iterator(); i.hasNext();)
				((LoggingDatasource)i.next()).writeDiagnostic(writer);
		}
		writer.writeObjectEnd("PersistenceManager");
	}
	
	@Override
	public boolean onInit(InitContext context) {
		return loadDatasources((ServerInitContext)context);
	}
	
}
