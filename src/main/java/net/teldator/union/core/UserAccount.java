/*
 * Represents a user account: its ID, password, cached moderator flag, linked local client and
 * attributes held in an AttributeManager. Attribute reads and writes are delegated to that
 * manager, while onChangeAttribute and onRemoveAttribute pass attribute events on to the linked
 * client when one is set. Moderator changes are saved through a persistence service fetched once
 * from the server singleton and mirrored in the _ROLES attribute. Several methods serialize
 * attributes as name|value|flags triples joined by bars for snapshot messages.
 */
package net.teldator.union.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.api.Account;
import net.teldator.union.api.Client;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.attribute.AttributeHolderType;
import net.teldator.union.core.attribute.AttributeManager;
import net.teldator.union.core.attribute.DefaultAttribute;
import net.teldator.union.core.event.BaseEventProducer;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.persistence.PersistenceService;
import net.teldator.union.persistence.union.PersistentAccount;

import org.apache.log4j.Logger;

public class UserAccount extends BaseEventProducer implements Account, AttributeHolder {

	private static Logger logger = Logger.getLogger(UserAccount.class);
	
	/**
	 * Resolved once when the class loads and shared by every account; if getServer returned null,
	 * the next line's call would fail and class initialization would fail with it.
	 */
	private static LocalServer localServer = Union.getInstance().getServer();
	private static PersistenceService persistenceService = localServer.getPersistenceManager();
	
	// Non-transient fields
	private final String userID;
	private String password;
	private LocalClient client;
	private AttributeManager attributes;	
	private PersistentAccount persistentAccount;
	private boolean moderator = false;

	/**
	 * A single map shared by all accounts, handed to the event-producer base class through
	 * getEventClassMap.
	 */
	private static Map eventClassMap = new HashMap();
  @Override
  public Map getEventClassMap() {
    return eventClassMap;
  }
  
	public UserAccount(String userID) {
	  // The manager is given this account as its holder.
	  attributes = new AttributeManager(this);
    this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}
	
    public boolean isModerator(){
      // Moderator is a cached value
      return moderator;
    }
	
	public void dispose() {
		// Passes this account to the persistence service; no field here is cleared.
		persistenceService.releaseAccount(this);
	}
	
	public void setModerator(boolean moderator) throws DatasourceException {
	  // The previous value is kept so a failed save can roll the cached flag back.
	  boolean oldModerator = this.moderator;
      this.moderator = moderator;
      
      try{
        // The save runs with the new flag already set; _ROLES is written only after the save
        // returns, as 2 for a moderator and 0 otherwise, in the empty scope.
        persistenceService.saveAccount(this);
        setAttribute("_ROLES", this.moderator ? 2 : 0, "", 76);        
      } catch(DatasourceException ex){
        // If there was a connection exception, restore the old value 
        // and re-throw the exception to the caller.
        this.moderator = oldModerator;
        throw ex;
      } catch (AttributeException ex){
        // An attribute failure after a successful save is only logged; the new flag is kept.
        logger.error("Could not set attribute [_ROLES] for account [" + userID + "].", ex);
      }
	}
	
    /**
     * Unlike setModerator, nothing is saved here, so there is no rollback path; only the cached
     * flag and _ROLES change.
     */
    public void initModerator(boolean moderator) {
      // Moderator is a cached value
      this.moderator = moderator;        
      try{
        setAttribute("_ROLES", this.moderator ? 2 : 0, "", 76);        
      } catch (AttributeException ex){
        logger.error("Could not set attribute [_ROLES] for account [" + userID + "].", ex);
      }  
    }
    
    /**
     * Used for filling snapshots in response to client requests. Primarily
     * used by Room but can be called elsewhere.  Builds and returns client
     * snapshot message, but without pub updates. See the code
     * for exact details.
     * 
     * @return the snapshot message
     */
    public UPCMessage buildSnapshotMessage(String scope) {
        // Argument order: scope, an empty slot, user ID, two empty sequence numbers, then the
        // global triples; each further scope then adds its name followed by its triples.
        UPCMessage message = new UPCMessage(UPCMethod.S2C_CLIENT_SNAPSHOT.id);
        message.addArg(scope);
        message.addArg("");
        message.addArg(getUserID(), true);
        message.addArg("");	// Room sequence number
        message.addArg("");	// Incoming sequence number
        message.addArg(serializeAttributeMap(), true);
        
        Map scopeMap = attributes.getAttributesByScope();
        // The empty scope is left out of the per-scope arguments added below.
        scopeMap.remove("");
        StringBuilder sb = new StringBuilder(256);
        Map attrMap = null;
        for(String scopeName : (Set<String>)scopeMap.keySet()) {
          // The builder is reused across scopes, so it is cleared for each one.
          sb.delete(0, sb.length());
          message.addArg(scopeName, true);
          attrMap = (Map)scopeMap.get(scopeName);
          for(String attrName : (Set<String>)attrMap.keySet()) {
            Attribute attribute = (Attribute) attrMap.get(attrName);
            // Example: attributes a=1 with flags 4 and b=x with flags 0 give "a|1|4|b|x|0|"; the
            // trailing bar is cut below.
            sb.append(attrName).append("|").append(attribute.nullSafeGetValue()).append("|").append(attribute.getFlags()).append("|");
          }
          // Relies on every scope map holding at least one attribute, since an empty builder has
          // no last character to delete.
          sb.deleteCharAt(sb.length() - 1);
          message.addArg(sb.toString(), true);
        }
        return message;
    }

    /**
     * Collects the global-scope attributes associated with the account
     * for use in account snapshots.
     * 
     * @return snapshot string with following schema: "[attr1name]|[attr1value]|[attr1flags]|[attr2name]|..."
     */
    public String serializeAttributeMap() {
      StringBuilder sb = new StringBuilder(256);
      Map scopeMap = attributes.getGlobalAttributes();
      // A null global map yields an empty string.
      if (null != scopeMap) {
        for (Iterator i = scopeMap.entrySet().iterator(); i.hasNext();) {
          Map.Entry ent = (Map.Entry) i.next();
          Attribute attr = (Attribute) ent.getValue();
          sb.append((String) ent.getKey()).append("|").append(attr.nullSafeGetValue()).append("|").append(attr.getFlags()).append("|");
        }
        // The same non-empty requirement as in buildSnapshotMessage applies to a global map that
        // exists.
        sb.deleteCharAt(sb.length() - 1);
      }
      return sb.toString();
    }
	
    public String serializeAllAttributes() {
		StringBuilder sb = new StringBuilder(256);
		Attribute attr=null;
		// Reads only the empty scope with FLAG_SHARED as the mode; serializeAttributesByScope
		// passes FLAG_NONE instead, and which attributes each mode selects is decided by the
		// attribute manager.
		List attrList = getAttributes("",Attribute.FLAG_SHARED);
		for(int i=0;i<attrList.size();i++) {
			attr = (Attribute)attrList.get(i);
			sb.append(attr.getName()).append("|").append(attr.nullSafeGetValue()).append("|").append(attr.getFlags()).append("|");
		}
        // Unlike the snapshot builders, these serializers check the length before trimming, so no
        // attributes gives an empty string.
        if(sb.length()>0) {
            sb.delete(sb.length()-1,sb.length());
        }
		return sb.toString();
	}

    public String serializeAttributesByScope(String scope) {
		StringBuilder sb = new StringBuilder(256);
		Attribute attr=null;
		// Same format as serializeAttributesInScope, differing only in passing FLAG_NONE as the
		// mode.
		List attrList = getAttributes(scope,Attribute.FLAG_NONE);
		for(int i=0;i<attrList.size();i++) {
			attr = (Attribute)attrList.get(i);
			sb.append(attr.getName()).append("|").append(attr.nullSafeGetValue()).append("|").append(attr.getFlags()).append("|");
		}
        if(sb.length()>0) {
            sb.delete(sb.length()-1,sb.length());
        }
		return sb.toString();
	}

     public String serializeAttributesInScope(String scope) {
		StringBuilder sb = new StringBuilder(256);
		Attribute attr=null;
		// Same as serializeAllAttributes but for the given scope instead of the empty one.
		List attrList = getAttributes(scope,Attribute.FLAG_SHARED);
		for(int i=0;i<attrList.size();i++) {
			attr = (Attribute)attrList.get(i);
			sb.append(attr.getName()).append("|").append(attr.nullSafeGetValue()).append("|").append(attr.getFlags()).append("|");
		}
        if(sb.length()>0) {
            sb.delete(sb.length()-1,sb.length());
        }
		return sb.toString();
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returned as the Client interface, though setClient only accepts a LocalClient.
	 */
	public Client getClient() {
		return client;
	}
	
	public void setClient(LocalClient client) {
		this.client = client;
	}
	
	public void setPersistentAccount(PersistentAccount persistentAccount) {
		this.persistentAccount = persistentAccount;
	}
	
	public PersistentAccount getPersistentAccount() {
		return persistentAccount;
	}

	/**
	 * This accessor and the ones that follow forward their arguments unchanged to the attribute
	 * manager and return its result as is.
	 */
	public Attribute getAttribute(String name, String scope){
	  return attributes.getAttribute(name, scope); 
	}
	
	public Attribute getAttribute(String name){
	  return attributes.getAttribute(name);
	}

	public Object getAttributeValue(String name){
	  return attributes.getAttributeValue(name); 
	}

	public Object getAttributeValue(String name, String scope){
	  return attributes.getAttributeValue(name, scope); 
	}
	
	public List getAttributes(String scope, int mode){
	  return attributes.getAttributes(scope, mode);
	}
	
	public List getAttributes(){
	  return attributes.getAttributes();
	}
	
	public Map getAttributesByScope(){
	  return attributes.getAttributesByScope();
	}
	
	public void onChangeAttribute(Attribute attribute) {

	  // Notify the client, if any.
	  try 
      {
		  // The null check covers an unset client, and the catch also swallows any
		  // NullPointerException raised inside the client's handler, so it never reaches the
		  // caller.
		  if (client != null) client.onChangeAttribute(attribute);
      } 
      catch (NullPointerException npe) { }
	}

	public void onRemoveAttribute(Attribute attribute) {
	  try 
	  {
		 if (client != null) client.onRemoveAttribute(attribute);
	  } 
      catch (NullPointerException npe) { }
	}

    public void removeAttribute(String name, String scope) 
    {
    	try
        {
                // Failures are logged rather than thrown, so callers cannot tell whether the
                // removal took place.
                attributes.removeAttribute(name, scope);
        } 
        catch (AttributeException ex)
        {
                logger.error("Cold not remove attribute [" + name + "] in scope [" + scope + "] from account [" + userID + "].", ex);
        }
    }

    public void removeAttribute(String name)
    {
    	try
        {
    		attributes.removeAttribute(name);
        } 
        catch (AttributeException ex)
        {
        	logger.error("Cold not remove attribute [" + name + "] in global scope from account [" + userID + "].", ex);
        }
    }
    
	public Attribute setAttribute(String name, Object value, String scope, int flags) throws AttributeException
	{
	  // Unlike removeAttribute, failures reach the caller as AttributeException.
	  return attributes.setAttribute(name, value, scope, flags);
	}
	
	public void notifyScopeChanged(String scope){
	  attributes.notifyScopeChanged(scope);
	}
	
	public void applyAttributeChange(DefaultAttribute attribute) {

        try 
        {
            // Holder type and holder are set before the attribute is added, so the manager stores
            // it already tied to this account; the client is told afterwards.
            attribute.setHolderType(AttributeHolderType.ACCOUNT);
            attribute.setHolder(this);
         	attributes.addAttribute(attribute);
		  	onChangeAttribute(attribute);
		} 
        catch (AttributeException ex) 
        {
			// When adding fails the client is never notified and the error is only logged.
			logger.error("Error setting attribute.", ex);
		}
	}

	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("Account [" + userID + "]");
		// A missing client is written as a plain line instead of an ID.
		if(client != null) writer.write("Client ID", client.getClientID());
		else writer.write("Client is null.");
		attributes.writeDiagnostics(writer);
		writer.writeObjectEnd("Account [" + userID + "]");
	}

}
