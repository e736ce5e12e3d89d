/*
 * Represents one connected client on the server. It holds the client's attributes, the rooms it
 * occupies and observes, the room qualifiers it watches, the clients observing it and the clients
 * it observes. Every message bound for this client passes through writeToClient to its
 * ClientConnection, and incoming messages go through receiveMessage into the server's message
 * manager. Attribute changes, joins, leaves, logins and logoffs fan out to rooms and to observer
 * clients. setClientIO must be called before initialize; onStart then starts the IO and registers
 * with the server, and onShutdown undoes each registration in turn.
 */
package net.teldator.union.core;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import net.teldator.union.api.Account;
import net.teldator.union.api.Client;
import net.teldator.union.api.Request;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.AttributeHolderType;
import net.teldator.union.core.attribute.AttributeManager;
import net.teldator.union.core.attribute.DefaultAttribute;
import net.teldator.union.core.connection.AbstractConnection;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.connection.protocol.HttpClientIO;
import net.teldator.union.core.connection.protocol.NIOClientIO;
import net.teldator.union.core.connection.xmlsocket.XmlSocketClient;
import net.teldator.union.core.context.DefaultClientContext;
import net.teldator.union.core.context.BasicClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.processing.UPCRequestProcessor;
import net.teldator.union.core.event.ClientEvent;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.ManagedEventProducer;
import net.teldator.union.core.event.SecurityEvent;
import net.teldator.union.core.event.UPCEvent;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.filter.Filter;

import org.apache.log4j.Logger;

public class LocalClient extends ManagedEventProducer implements Client {
	private static Logger logger = Logger.getLogger(LocalClient.class);
	/**
	 * Copied from the context in initialize; equals and hashCode rely on it, so it must be set
	 * before the client is put in any hash set.
	 */
	private String clientId;
	/**
	 * Non-null while logged in: isLoggedIn, getUserID and the roles vector read it, and logoff
	 * sets it back to null.
	 */
	private UserAccount account;
	
	/**
	 * Guards only the logged-in test in login and logoff; login also holds the object monitor,
	 * logoff does not.
	 */
	private final ReentrantLock loginLock = new ReentrantLock();
	
	/**
	 * Qualified IDs of the rooms this client occupies, kept in step by addOccupiedRoom and
	 * removeOccupiedRoom.
	 */
	private HashSet occupiedRooms;
	/**
	 * getRoomList hands out roomListCache as a clone and sets roomListStale to false; every change
	 * to occupiedRooms sets it back to true so the next call rebuilds the clone.
	 */
	private boolean roomListStale = true;
	private HashSet roomListCache;
	
	/**
	 * Qualified IDs of observed rooms, with the same stale-flag and cached-clone scheme as the
	 * occupied rooms.
	 */
	private HashSet observedRooms;
	private boolean observedListStale = true;
	private HashSet observedListCache;
	
	/**
	 * Qualifiers the server accepted in watchForRooms; onShutdown removes the server watch for
	 * each one.
	 */
	private HashSet watchedRoomQualifiers;
	
	/**
	 * Keep the security and UPC listeners from being registered twice; the watch and unwatch
	 * methods flip them.
	 */
	private boolean watchingSecurity = false;
	private boolean watchingUpc = false;
	
	// Set to true once this client has been marked ready.
	private boolean ready = false;
		
	/**
	 * Transport that delivers outgoing messages; set through setClientIO before initialize, which
	 * calls its init.
	 */
	private ClientConnection clientIO;
	
	/**
	 * Created in initialize with this client as owner; most attribute calls in this class delegate
	 * to it.
	 */
	private AttributeManager attributes;
	
	/**
	 * lastHeartbeatTime moves on every received message, lastActiveTime only on messages that are
	 * not heartbeats or _PING updates; both start at construction time.
	 */
	private long lastHeartbeatTime = System.currentTimeMillis();
	private long lastActiveTime = System.currentTimeMillis();
	
	/**
	 * Source of the client ID, session ID, address and gateway.
	 */
	private DefaultClientContext context;

	private AbstractConnection connection;
	
	/**
	 * Taken once when the class loads, so the Union server must exist before the first LocalClient
	 * is loaded.
	 */
	private static LocalServer server =
		Union.getInstance().getServer();
		
	/**
	 * Clients this one observes, so onShutdown can detach from each of them.
	 */
	private HashSet observingClients;
	/**
	 * onShutdown removes the server room watch for each qualifier in it, then clears it.
	 */
	private HashSet pendingWatch;
	
	/**
	 * Clients observing this one; the copy-on-write set lets the many send loops iterate without a
	 * lock and lets onShutdown call removeObserver while iterating.
	 */
	private CopyOnWriteArraySet observers;
	
	/**
	 * Room ID to Integer levels, as last passed to setUpdateLevels.
	 */
	private Map updateLevels;
	
	private boolean admin = false;
	private boolean remote = false;
	
	/**
	 * Read by onShutdown to decide whether the IO is disconnected, flushing queued messages,
	 * before it is shut down; shutdown(boolean) sets it.
	 */
	private boolean flushOnShutdown = true;
	
	/**
	 * Thread running onShutdown, reported by runDiagnostic and cleared when teardown finishes.
	 */
	private Thread killingThread;
	
	/**
	 * Built once in initialize with this client's ID and reused for every observer added or
	 * removed.
	 */
	private UPCMessage observeMessage;
	private UPCMessage stopObserveMessage;
	
	/**
	 * One instance shared by all clients, sent by shutdown(boolean).
	 */
	private static UPCMessage sessionTerminatedMessage = 
			new UPCMessage(UPCMethod.S2C_SESSION_TERMINATED.id);
	
	private static Map eventClassMap;
	
	static{
		// Event types this producer dispatches, each mapped to ClientEvent and returned by
		// getEventClassMap.
		eventClassMap = new HashMap();
		eventClassMap.put("ATTRIBUTE_CHANGED", ClientEvent.class);
		eventClassMap.put("ATTRIBUTE_REMOVED", ClientEvent.class);
		eventClassMap.put("SHUTDOWN",          ClientEvent.class);
	}

	@Override
	public Map getEventClassMap() {
		return eventClassMap;
	}
	
	/**
	 * Sets the admin flag and refreshes _ROLES so the admin bit shows at once rather than at the
	 * next login.
	 */
	public void grantAdmin(){
		admin = true;
		updateRolesAttribute();
	}
	
	@Override
	public boolean isAdmin(){
		return admin;
	}
	
	public void markRemote(){
		remote = true;
	}
	
	public boolean isRemote(){
		return remote;
	}
	
	/**
	 * Whether this client has been marked as ready.
	 */
	public boolean isReady(){
		return ready;
	}
	
	/**
	 * Marks this client as ready.
	 */
	public void markReady(){
		ready = true;
	}
	
	
	
    /**
	 * Asks the server to watch the given qualifier on behalf of this client and,
	 * if accepted, records the qualifier ("*.*" for the empty qualifier with "true").
	 * @param qualifier
	 * @param includeSubqualifiers
	 */
	public void watchForRooms(String qualifier, String includeSubqualifiers) {
		// The qualifier is recorded only when the server accepts the watch.
		if(Union.getInstance().getServer().watchForRooms(qualifier, includeSubqualifiers, this)){
			// Synchronized because stopWatchingForRooms and runDiagnostic use the same set.
			synchronized(watchedRoomQualifiers){
				if("".equals(qualifier) && "true".equals(includeSubqualifiers)){
					watchedRoomQualifiers.add("*.*");
				}else{
					watchedRoomQualifiers.add(qualifier);
				}
			}
		}
	}

	
	/**
	 * Forgets the given watched qualifier and tells the server to stop watching it.
	 * @param qualifier
	 * @param includeSubqualifiers
	 */
	public void stopWatchingForRooms(String qualifier, String includeSubqualifiers) {
		// The local record is removed before the server call, whatever that call then does.
		synchronized(watchedRoomQualifiers){
			if("".equals(qualifier) && "true".equals(includeSubqualifiers)){
				watchedRoomQualifiers.remove("*.*");
			}else{
				watchedRoomQualifiers.remove(qualifier);
			}
		}
		Union.getInstance().getServer().stopWatchingForRooms(qualifier, includeSubqualifiers, this);
	}
		
	public String watchSecurity(){
		if(watchingSecurity){
			return "ALREADY_WATCHING";
		}else{
			// The listener method is given by name, so these strings must match onBannedAddress
			// and onUnbannedAddress below.
			server.getSecurity().addEventListener("ADDRESS_BANNED", this, "onBannedAddress");
			server.getSecurity().addEventListener("ADDRESS_UNBANNED", this, "onUnbannedAddress");
			watchingSecurity = true;
			return "SUCCESS";
		}
	}
	
	public String unwatchSecurity(){
		if(!watchingSecurity){
			return "NOT_WATCHING";
		}else{
			server.getSecurity().removeEventListener("ADDRESS_BANNED", this, "onBannedAddress");
			server.getSecurity().removeEventListener("ADDRESS_UNBANNED", this, "onUnbannedAddress");
			watchingSecurity = false;
			return "SUCCESS";
		}
	}
	
	/**
	 * Sent to this client when an address is banned; the address is the single argument.
	 */
	public void onBannedAddress(SecurityEvent event){
		UPCMessage bannedMsg = new UPCMessage(UPCMethod.S2C_BANNED_ADDRESS_ADDED.id);
		bannedMsg.addArg(event.getAddress(), true);
		send(bannedMsg);
	}
	
	public void onUnbannedAddress(SecurityEvent event){
		UPCMessage bannedMsg = new UPCMessage(UPCMethod.S2C_BANNED_ADDRESS_REMOVED.id);
		bannedMsg.addArg(event.getAddress(), true);
		send(bannedMsg);
	}
	
	public String watchUpc(){
		if(watchingUpc){
			return "ALREADY_WATCHING";
		}else{
			server.getUPCMessageProcessor().addEventListener("UPC_PROCESSED", this, "onUPCProcessed");
			watchingUpc = true;
			return "SUCCESS";
		}
	}
	
	public String unwatchUpc(){
		if(!watchingUpc){
			return "NOT_WATCHING";
		}else{
			server.getUPCMessageProcessor().removeEventListener("UPC_PROCESSED", this, "onUPCProcessed");
			watchingUpc = false;
			return "SUCCESS";
		}
	}
	
	/**
	 * Forwards one processed-UPC record to this watching client: the sender's client ID, user ID
	 * and address, the queued, started and finished times, and the UPC text escaped for CDATA.
	 */
	public void onUPCProcessed(UPCEvent event){
		UPCMessage upcProcessedMsg = 
			new UPCMessage(UPCMethod.S2C_PROCESSED_UPC_ADDED.id);
		
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getClient().getClientID());
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getClient().getUserID());
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getClient().getAddress());
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getQueuedAt());
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getProcessStartedAt());
		upcProcessedMsg.addArg(event.getUPCProcessingRecord().getProcessFinishedAt());
		upcProcessedMsg.addArg(UPCRequestProcessor.escapeCData(event.getUPCProcessingRecord().getUPC()), true);
		
		send(upcProcessedMsg);
	}
		
	public void setConnection(AbstractConnection connection) {
		this.connection = connection;
	}
	
	public AbstractConnection getConnection(){
		return connection;
	}
	
	/**
	 * @param clientIO
	 */
	public void setClientIO(ClientConnection clientIO){
		this.clientIO = clientIO;
	}
	
	@Override
	public Attribute setAttribute(String name,
								  Object     value,
								  String     scope,
								  int        flags)
	throws AttributeException {
		return attributes.setAttribute(name, value, scope, flags);
	}

	/**
	 * 	Adds the given DefaultAttribute to this client and announces the change.
	 * @param attr
	 */
	public void putAttribute(DefaultAttribute attr){
		// Binds the attribute to this client as its holder before adding it, then announces it
		// directly through onChangeAttribute; an AttributeException is logged and the announcement
		// skipped.
		try {
			attr.setHolderType(AttributeHolderType.CLIENT);
			attr.setHolder(this);
			attributes.addAttribute(attr);
			onChangeAttribute(attr);
		} catch (AttributeException e) {
			logger.error("Error setting attribute.", e);
		}
	}
		
	@Override
	public void onChangeAttribute(Attribute attr){
		// One S2C_CLIENT_ATTR_UPDATE message carrying scope, client ID, user ID, name, value and
		// flags is built here and reused for the echo to this client, the room fan-out and the
		// observers.
		UPCMessage updateMsg = new UPCMessage(UPCMethod.S2C_CLIENT_ATTR_UPDATE.id);
		updateMsg.addArg(attr.getScope(), true);
		updateMsg.addArg(clientId);
		updateMsg.addArg(getUserID(), true);
		updateMsg.addArg(attr.getName(), true);
		updateMsg.addArg(attr.nullSafeGetValue(), true);
		updateMsg.addArg(attr.getFlags());
		
		// The update is not echoed back to this client when it is the direct result of
		// this client's own identical C2S_SET_CLIENT_ATTR request (same name, scope
		// and value), unless the attribute carries flag 0x100 or 8.
		
		Request currentRequest = server.getCurrentRequest();
		
		// Example: the client sends C2S_SET_CLIENT_ATTR with name 'score' in arg 2, value '10' in
		// arg 3 and scope '' in arg 4; if the attribute has neither the evaluate nor the
		// persistent flag, every condition is false and no echo goes out. If the stored value had
		// come out as '11', the value test would be true and the client would be sent the update.
		if(currentRequest == null ||
		   (attr.getFlags() & Attribute.FLAG_EVALUATE) != 0 ||
		   (attr.getFlags() & Attribute.FLAG_PERSISTENT) != 0 ||
			  // Was this a C2S UPC request?
		       currentRequest == null                     ||
		       // Was it concerning this client?	
			   !currentRequest.getClient().equals(this) ||
			   // Was it a request to SET ATTRIBUTE
			   !currentRequest.getUPCMessage().getMethod().equals(UPCMethod.C2S_SET_CLIENT_ATTR.id) ||
			   // Was it regarding the same attribute name
			   !currentRequest.getUPCMessage().getArgText(2).equals(attr.getName()) ||
			   // Was it regarding the same attribute scope?
			   !currentRequest.getUPCMessage().getArgText(4).equals(attr.getScope()) ||
			   // Was it regarding the same attribute value?
			   !currentRequest.getUPCMessage().getArgText(3).equals(attr.getValue())){
			send(updateMsg);		 
		}
		
		// Only shared attributes reach rooms. Global ones go to every occupied and observed room
		// with the global flag true; room-scoped ones go only to that room, and only if this
		// client occupies or observes it.
		if((attr.getFlags() & Attribute.FLAG_SHARED) != 0){
			// If it's a global scoped attribute message... send to all rooms!
			if("".equals(attr.getScope())){ 

				synchronized(occupiedRooms){
					// A room that has gone since it was recorded is skipped without notice.
					for (Iterator i = occupiedRooms.iterator(); i.hasNext();){
						try {
							LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
							scopedRoom.sendAttributeUpdateToOccupants(updateMsg, this, true, attr);
						} catch (RoomNotFoundException e) {}
					}
				}
				synchronized(observedRooms){
					for (Iterator i = observedRooms.iterator(); i.hasNext();){
						try {
							LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
							scopedRoom.sendObserverAttributeMessage(updateMsg,this,true);
						} catch (RoomNotFoundException e) {}
					}
				}
			}else{ // If it's a room specific attribute broadcast to that room only
				try {
					if (occupiedRooms.contains(attr.getScope())) {
						LocalRoom scopedRoom = server.getLocalRoom(attr.getScope());
						scopedRoom.sendAttributeUpdateToOccupants(updateMsg, this, false, attr);
					}
					if (observedRooms.contains(attr.getScope())) {
						LocalRoom scopedRoom = server.getLocalRoom(attr.getScope());
						scopedRoom.sendObserverAttributeMessage(updateMsg, this, false);
					}
				} catch (RoomNotFoundException e) {}
			}
			
		}
		
		// Send updates to observers
		for (Iterator i = observers.iterator(); i.hasNext();){
			((LocalClient)i.next()).send(updateMsg);
		}
		
		// Observers were sent the update just above whatever its flags; the ATTRIBUTE_CHANGED
		// event is dispatched after all messages.
		dispatchEvent("ATTRIBUTE_CHANGED", EventFactory.createClientEvent(this, attr));
	}

	@Override
	public void onRemoveAttribute(Attribute attr) {
		// Unlike onChangeAttribute, there is no flag check and no echo test here: rooms and
		// observers get the removal whatever the flags, and nothing is sent directly to this
		// client.
		UPCMessage updateMsg = new UPCMessage(UPCMethod.S2C_CLIENT_ATTR_REMOVED.id);
		updateMsg.addArg(attr.getScope(), true);
		updateMsg.addArg(clientId, true);
		updateMsg.addArg(getUserID(), true);
		updateMsg.addArg(attr.getName(), true);
		updateMsg.addArg(attr.getFlags());
			
		// If it's a global scoped attribute, broadcast to all rooms!!
		if("".equals(attr.getScope())){
			synchronized(occupiedRooms){
				for (Iterator i = occupiedRooms.iterator(); i.hasNext();){
					try {
						LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
						scopedRoom.sendOccupantMessage(updateMsg, this, true);
					} catch (RoomNotFoundException e) {}
				}
			}
			synchronized(observedRooms){
				for (Iterator i = observedRooms.iterator(); i.hasNext();){
					try {
						LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
						scopedRoom.sendObserverSharedMessage(updateMsg, this, true);
					} catch (RoomNotFoundException e) {}
				}
			}
		}else{

			// For a room scope the room is looked up even if this client neither occupies nor
			// observes it; a missing room ends this step quietly.
			try {
				LocalRoom scopedRoom = server.getLocalRoom(attr.getScope());
				scopedRoom.sendOccupantMessage(updateMsg, this, false);
				scopedRoom.sendObserverSharedMessage(updateMsg, this, false);				
			} catch (RoomNotFoundException e) {}
		}

		// Send updates to observers
		for (Iterator i = observers.iterator(); i.hasNext();){
			((LocalClient)i.next()).send(updateMsg);
		}
		
		dispatchEvent("ATTRIBUTE_REMOVED", EventFactory.createClientEvent(this, attr));
	}	
	
	
	@Override
	public Set getRoomList(){
		// Returns the same cached clone until addOccupiedRoom or removeOccupiedRoom marks it
		// stale, so callers share one set and must not modify it.
		if(roomListStale){
			synchronized(occupiedRooms){
				roomListCache = (HashSet)occupiedRooms.clone();
				roomListStale = false;
			}
		}
		return roomListCache;
	}
	
	/**
	 * Same caching as getRoomList; addObservedRoom and stopObservingRoom mark it stale.
	 */
	public HashSet getObservedRoomList(){
		if(observedListStale){
			synchronized(observedRooms){
				observedListCache = (HashSet)observedRooms.clone();
				observedListStale = false;
			}
		}
		return observedListCache;
	}
		
	@Override
	public Object getAttributeValue(String name){
		return attributes.getAttributeValue(name);
	}
	
	@Override
	public Object getAttributeValue(String name,
									String scope){
		return attributes.getAttributeValue(name,scope);
	}		

	@Override
	public Attribute getAttribute(String attrName){
		return attributes.getAttribute(attrName);
	}
	
	@Override
	public Attribute getAttribute(String attrName,
								  String scope){
		return attributes.getAttribute(attrName,scope);
	}
		
	@Override
	public List getAttributes(){
		return attributes.getAttributes();	
	}	
	
	@Override
	public Map getAttributesByScope(){
		return attributes.getAttributesByScope();
	}
	
	@Override
	public List getAttributes(String scope, int flags){
		return attributes.getAttributes(scope, flags);
	}

	/**
	 * Failures are logged, not thrown, so callers can't tell whether anything was removed.
	 */
	@Override
	public void removeAttribute(String attrName){
		try {
			attributes.removeAttribute(attrName);
		} catch (AttributeException e) {
			logger.error("Cold not remove attribute [" + attrName + "] in global scope from client [" + clientId + "].", e);
		}		
	}
	
	@Override
	public void removeAttribute(String attrName,
								String scope){
		try {
			attributes.removeAttribute(attrName,scope);
		} catch (AttributeException e) {
			logger.error("Cold not remove attribute [" + attrName + "] in scope [" + scope + "] from client [" + clientId + "].", e);
		}		
	}

	@Override
	public String getAddress(){
		return context.getAddress();	
	}
	
	public String getSessionId(){
		return context.getSessionID();	
	}
	
	public ClientConnection getClientIO() {
		return clientIO;
	}

	@Override
	public String getClientID(){
		return context.getClientID();
	}
	
	public void setAccount(UserAccount account){
		this.account = account;
	}

	@Override
	public Account getAccount(){
		return account;
	}	
	
	@Override
	public String getUserID(){
		// Returns the empty string when no account is attached or reading its ID throws a
		// NullPointerException.
		if(account != null){
			try{
				return account.getUserID();
			}catch(NullPointerException ne){
				return "";
			}
		}else{
			return "";
		}
	}	
	
    /**
     * Hands the message to this client's IO unless the client is shut down.
     * 
     * @param message
     */
    public void writeToClient(UPCMessage message)
    {
    	// A null message is logged with a fresh exception, to show the calling stack, and then
    	// dropped.
    	if(message == null){
    		logger.warn("Attempt to send null message to client [" + clientId + "].", new Exception());
    		return;
    	}
        
        try
        {
            // Once the client is flagged shut down, every message is dropped here, so a final
            // message has to be sent before shutting down, as shutdown(boolean) and logoff do.
            if(m_isShutdown == false)
            {
            	// Debug logging skips heartbeats, _PING updates and S2C_LOG_DATA messages; the
            	// toString scans run only when debug is enabled.
            	if(logger.isDebugEnabled() &&
            	  (message.toString().indexOf("<A>CLIENT_HEARTBEAT</A>") == -1 &&
            	   message.toString().indexOf("<A>_PING</A>") == -1 &&
            	   message.toString().indexOf("<A><![CDATA[_PING]]></A>") == -1 &&
            	   !message.getMethod().equals(UPCMethod.S2C_LOG_DATA.id))){
        			logger.debug("Server sending to client [" + clientId + "] message [" + message.toHuman() + "]");
        		}
                clientIO.handleMessage(message);
            }
        }
        catch(Exception e)
        {
        	// IO errors never reach the sender; they are logged at debug level, with the message
        	// text only when the client was already shut down.
        	if(!m_isShutdown){
        		logger.debug("Error broadcasting to client ["+ clientId + "].", e);
            }else{
            	if(logger.isDebugEnabled()){
            		logger.debug("Client [" + clientId + "] is shutdown but still wanted to broadcast.  Message ["+ message.toString() + "]", e);
            	}
            }
        }
    }
    
    /**
     * This method queues a message that was sent to this client
     * with the server's message manager.
     */
    public void receiveMessage(UPCMessage message){
		// Every incoming message counts as a heartbeat.
		lastHeartbeatTime = System.currentTimeMillis();

		// Example: C2S_SEND_MESSAGE_TO_CLIENTS with arg 0 'CLIENT_HEARTBEAT', or
		// C2S_SET_CLIENT_ATTR whose arg 2 (the attribute name) is '_PING', leaves lastActiveTime
		// unchanged; any other message, including a heartbeat text sent with another method,
		// updates it.
		if((message.getMethod().equals(UPCMethod.C2S_SEND_MESSAGE_TO_CLIENTS.id) &&
		    "CLIENT_HEARTBEAT".equals(message.getArgText(0))) ||
		    (message.getMethod().equals(UPCMethod.C2S_SET_CLIENT_ATTR.id) &&
			"_PING".equals(message.getArgText(2)))){
			// heartbeat messages fall through and don't update
			// the last active time.
		}else{
			lastActiveTime = System.currentTimeMillis();
		}

		
		// The message is queued with this client as sender; it is not processed on this thread.
		server.getMessageManager().enqueue(this, message);
    }
	
	/**
	 * Returns the global attributes with flag 4 as
	 * name|value|flags, joined with '|'.
	 */
	public String getGlobalAttributesSummary() {
		// Example: shared global attributes a=1 with flags f and b=x with flags g give
		// 'a|1|f|b|x|g'; the loop leaves a trailing '|' that the step below strips, and no
		// attributes give ''.
		StringBuilder attrSummaryBuffer = new StringBuilder(256);
		List attrs = getAttributes("", Attribute.FLAG_SHARED);
		for (int j = 0; j < attrs.size(); j++) {
			Attribute attr = (Attribute) attrs.get(j);
			attrSummaryBuffer.append(attr.getName()).append('|')
					.append(attr.nullSafeGetValue()).append('|')
					.append(attr.getFlags()).append('|');
		}
		if (attrSummaryBuffer.length() > 0)
			attrSummaryBuffer.delete(attrSummaryBuffer.length() - 1,
					attrSummaryBuffer.length());
		return attrSummaryBuffer.toString();
	}

	/**
	 * Returns the attributes with flag 4 in the given scope as
	 * name|value|flags, joined with '|'.
     */
	public String getScopedAttributesSummary(String scope) {
		// Same format and trailing-'|' handling as getGlobalAttributesSummary, limited to the
		// given scope.
		StringBuilder attrSummaryBuffer = new StringBuilder(256);
		List attrs = getAttributes(scope, Attribute.FLAG_SHARED);
		for (int j = 0; j < attrs.size(); j++) {
			Attribute attr = (Attribute) attrs.get(j);
			attrSummaryBuffer.append(attr.getName()).append('|')
					.append(attr.nullSafeGetValue()).append('|')
					.append(attr.getFlags()).append('|');
		}
		if (attrSummaryBuffer.length() > 0)
			attrSummaryBuffer.delete(attrSummaryBuffer.length() - 1,
					attrSummaryBuffer.length());
		return attrSummaryBuffer.toString();
	}

    @Override
    public long getLastHeartbeatActive()
    {
        return lastHeartbeatTime;
    }

    public long getLastActiveTime(){
    	return lastActiveTime;
    }
    
    /**
     * Sends the message to the observers of this client.
     * @param message
     */
	public void broadcastToObservers(UPCMessage message) {
		// The isEmpty check only skips creating an iterator; an empty set would send nothing
		// anyway.
		if(!observers.isEmpty()){
			for (Iterator observerIterator = observers.iterator();observerIterator.hasNext();){
				((LocalClient)observerIterator.next()).send(message);
			}
		}
	}

	@Override
	public String joinRoom(String roomID, String password)
	throws RoomNotFoundException{
		// The monitor makes the shutdown check and the join one step with respect to the other
		// methods here that lock this, such as observeRoom, login and observeClient.
		synchronized(this){
			if(m_isShutdown){
				return "CLIENT_SHUTDOWN";
			}else{
				// A null password is passed as ''. Observers hear of the join only on SUCCESS.
				String result = server.getLocalRoom(roomID).joinRoomWithPassword(this, (password == null ? "" : password));
				if(result.equals("SUCCESS") && !observers.isEmpty()){
					UPCMessage joinMsg = 
						new UPCMessage(UPCMethod.S2C_JOINED_ROOM_ADDED_TO_CLIENT.id);
					joinMsg.addArg(clientId);
					joinMsg.addArg(roomID, true);
					for (Iterator i = observers.iterator(); i.hasNext();){
						((LocalClient)i.next()).send(joinMsg);
					}
				}
				return result;
			}
		}
	}
	
	@Override
	public String leaveRoom(String roomID)
	throws RoomNotFoundException{
		// Throws RoomNotFoundException before any change if the room is gone; this method does not
		// lock this.
		LocalRoom room = server.getLocalRoom(roomID);
		
		if(!room.containsClient(this)){
			return "NOT_IN_ROOM";
		}else{
			try{
				// The client's own record is dropped before the room removes it; an exception from
				// either yields 'ERROR' and observers are not told.
				removeOccupiedRoom(room);
				room.removeOccupant(this);
				logger.debug("Client [" + clientId + "] has left room [" + room.getQualifiedID() + "].");
				
				if(!observers.isEmpty()){
					UPCMessage leaveMsg = 
						new UPCMessage(UPCMethod.S2C_JOINED_ROOM_REMOVED_FROM_CLIENT.id);
					leaveMsg.addArg(clientId);
					leaveMsg.addArg(roomID, true);
					for (Iterator i = observers.iterator(); i.hasNext();){
						((LocalClient)i.next()).send(leaveMsg);
					}
				}
				
				return "SUCCESS";
			}catch(Exception e){
				logger.debug("Error removing client from Room ID " + roomID, e); 
				return "ERROR";
			}
		}
	}

	@Override
	public String observeRoom(String roomID, String password)
	throws RoomNotFoundException{
		synchronized(this){
			if(m_isShutdown){
				return "CLIENT_SHUTDOWN";
			}else{
				// observedRooms is not touched here; addObservedRoom is what adds to it.
				String result = server.getLocalRoom(roomID).observeRoom(this, (password == null ? "" : password));
				if(result.equals("SUCCESS") && !observers.isEmpty()){
					UPCMessage observeMsg = 
						new UPCMessage(UPCMethod.S2C_OBSERVED_ROOM_ADDED_TO_CLIENT.id);
					observeMsg.addArg(clientId);
					observeMsg.addArg(roomID, true);
					for (Iterator i = observers.iterator(); i.hasNext();){
						((LocalClient)i.next()).send(observeMsg);
					}
				}
				return result;
			}
		}
	}
	
	@Override
	public String stopObservingRoom(String roomID)
	throws RoomNotFoundException{
		LocalRoom room = server.getLocalRoom(roomID);
		
		if(!room.containsObserver(this)){
			return "NOT_OBSERVING";
		}else{
			// The room drops the observer first, then the local set and its stale flag change
			// under the set's lock.
			room.removeObserver(this);
			synchronized(observedRooms){
				observedRooms.remove(roomID);
				observedListStale = true;
			}
			
			if(!observers.isEmpty()){
				UPCMessage stopObserveMsg = 
					new UPCMessage(UPCMethod.S2C_OBSERVED_ROOM_REMOVED_FROM_CLIENT.id);
				stopObserveMsg.addArg(clientId);
				stopObserveMsg.addArg(roomID, true);
				for (Iterator i = observers.iterator(); i.hasNext();){
					((LocalClient)i.next()).send(stopObserveMsg);
				}
			}
			
			return "SUCCESS";
		}
	}
	
	/**
	 * Sends the observer the S2C_CLIENT_OBSERVED notice and then a full snapshot with an empty
	 * snapshot ID, in that order; re-adding a present observer sends nothing and returns
	 * ALREADY_OBSERVING.
	 */
	public String addObserver(LocalClient observer){
		if(observers.contains(observer)){
			return "ALREADY_OBSERVING";
		}else{
			observers.add(observer);
			
			// Tell the observer it is observing this client
			observer.send(observeMessage);
			
			// Send the observer the initial state of the observed client
			observer.send(createSnapshot(""));
			
			return "SUCCESS";
		}
	}
	
	/**
	 * The observer is removed before it gets the stopped-observing notice; an unknown observer
	 * gets nothing.
	 */
	public String removeObserver(LocalClient observer){
		if(!observers.contains(observer)){
			return "NOT_OBSERVING";
		}else{
			observers.remove(observer);
			
			// Tell the observer it has stopped observing this client
			observer.send(stopObserveMessage);
			
			return "SUCCESS";
		}
	}

	/**
	 * Argument order: snapshot ID, client ID, user ID, occupied rooms joined by '|', observed
	 * rooms joined by '|', the global attribute list, then a scope name and attribute list for
	 * each other scope.
	 */
	public UPCMessage createSnapshot(String snapshotID){
		UPCMessage snapshotMessage = 
			new UPCMessage(UPCMethod.S2C_CLIENT_SNAPSHOT.id);
	
		snapshotMessage.addArg(snapshotID);
		snapshotMessage.addArg(clientId);
		snapshotMessage.addArg(getUserID(), true);
		
		synchronized(occupiedRooms){
			snapshotMessage.addArg(PipeUtil.joinSet(occupiedRooms, "|"), true);
		}
		synchronized(observedRooms){
			snapshotMessage.addArg(PipeUtil.joinSet(observedRooms, "|"), true);
		}
		
		Map allAttributes = attributes.getAttributesByScope();
		Attribute currAttr;
		StringBuilder publicGlobalAttrs = new StringBuilder(256);
		// Taking '' out of the map keeps the per-scope loop below from handling the global scope,
		// which gets its own argument here.
		Map globalAttrMap = (Map)allAttributes.remove("");
	
		if(globalAttrMap != null){
			Map.Entry globalAttrMapEntry;
			for (Iterator gai = globalAttrMap.entrySet().iterator(); gai.hasNext();) {
				globalAttrMapEntry = (Map.Entry) gai.next();
				currAttr = (Attribute)globalAttrMapEntry.getValue();
				publicGlobalAttrs
						.append((String)globalAttrMapEntry.getKey()).append('|')
						.append(currAttr.nullSafeGetValue()).append('|')
						.append(currAttr.getFlags()).append('|');
			}
			
			// Account attributes are appended only when global attributes exist; with none, the
			// global argument is ''. The final check strips one trailing '|', and nothing when the
			// text ends otherwise.
			if(account != null){
				publicGlobalAttrs.append(account.serializeAttributeMap());				
			}
			
			if(publicGlobalAttrs.charAt(publicGlobalAttrs.length()-1) == '|')
			{
				publicGlobalAttrs.deleteCharAt(publicGlobalAttrs.length() - 1);
			}
		}
		snapshotMessage.addArg(publicGlobalAttrs.toString(), true);

		Map mapForCurrentScope;
		String currentScope;
		StringBuilder attrsForCurrentScope = new StringBuilder(256);
		for(Iterator scopeIterator = allAttributes.keySet().iterator(); scopeIterator.hasNext();){
			// The buffer is reused, so it is emptied at the start of each scope.
			attrsForCurrentScope.delete(0, attrsForCurrentScope.length());
			currentScope = (String)scopeIterator.next();
			snapshotMessage.addArg(currentScope, true);
			mapForCurrentScope = (Map)allAttributes.get(currentScope);
			for(Iterator attrMapIterator = mapForCurrentScope.keySet().iterator();attrMapIterator.hasNext();){
				String attrName = (String)attrMapIterator.next();
				Attribute currentAttr = (Attribute)mapForCurrentScope.get(attrName);
				attrsForCurrentScope.append(attrName).append('|')
						.append(currentAttr.nullSafeGetValue()).append('|')
						.append(currentAttr.getFlags()).append('|');
			}
			// Scope-based account details are appended to the attributes
			// of the scope; if there are none, the trailing | is removed.

			if (account != null) {
				String accntSnapshotAttrs = null;
				String scopedAccntSnapshot = account
						.serializeAttributesByScope(currentScope);
				// Example: scope 'lobby' holding x=1 with flags f builds 'x|1|f|'; with no scoped
				// account data the trailing '|' is cut to give 'x|1|f', otherwise the account text
				// follows right after that '|'.
				if (scopedAccntSnapshot.length() > 0) {
					accntSnapshotAttrs = (attrsForCurrentScope.append(scopedAccntSnapshot)).toString();
				} else {
					accntSnapshotAttrs = (attrsForCurrentScope.deleteCharAt(attrsForCurrentScope.length() - 1)).toString();
				}

				snapshotMessage.addArg(accntSnapshotAttrs, true);
			} else {
				snapshotMessage.addArg(
						(attrsForCurrentScope.deleteCharAt(attrsForCurrentScope.length() - 1)).toString(), true);
			}
		}
		return 	snapshotMessage;
	}
	
	public boolean isObservedBy(LocalClient client){
		return observers.contains(client);
	}
	
	// This is called by the client that is being observed.
	public void forgetObserving(LocalClient client){
		synchronized(observingClients){
			observingClients.remove(client);
		}
	}
	
	/**
	 * Returns CLIENT_NOT_FOUND when this observing client is shut down. On SUCCESS the target is
	 * recorded in observingClients so onShutdown can later call its removeObserver.
	 */
	public String observeClient(LocalClient client){
		synchronized(this){
			if(m_isShutdown){
				return "CLIENT_NOT_FOUND";
			}else{
				String result = client.addObserver(this);
				if(result.equals("SUCCESS")){
					synchronized(observingClients){
						observingClients.add(client);
					}
				}
				return result;
			}
		}
	}
	
	/**
	 * Mirror of observeClient; the local record is dropped only when the target reports SUCCESS.
	 */
	public String stopObservingClient(LocalClient client){
		synchronized(this){
			if(m_isShutdown){
				return "CLIENT_NOT_FOUND";
			}else{
				String result = client.removeObserver(this);
				if(result.equals("SUCCESS")){
					synchronized(observingClients){
						observingClients.remove(client);
					}
				}
				return result;
			}
		}
	}	
		
	/**
	 * Rooms are stored by qualified ID, the form the loops in this class later pass back to
	 * server.getLocalRoom.
	 */
	public void addOccupiedRoom(LocalRoom room){
		synchronized(occupiedRooms){
			occupiedRooms.add(room.getQualifiedID());
			roomListStale = true;
		}
	}
	
	public void addObservedRoom(LocalRoom room){
		synchronized(observedRooms){
			observedRooms.add(room.getQualifiedID());
			observedListStale = true;
		}
	}
	
	public void removeOccupiedRoom(LocalRoom room){
		synchronized(occupiedRooms){
			occupiedRooms.remove(room.getQualifiedID());
			roomListStale = true;
		}		
	}	
	
	@Override
	public boolean isShutdown(){
		return m_isShutdown;
	}

	/**
	 * Sends the session terminated message and shuts the client down;
	 * flush decides whether queued messages are sent before the IO closes.
	 */
	@Override
	public final void shutdown(boolean flush) {
		// The terminate message goes out before shutdown() because writeToClient drops everything
		// once the client is flagged shut down; flushOnShutdown must be set before onShutdown
		// reads it.
		send(sessionTerminatedMessage);
		flushOnShutdown = flush;
		shutdown();
	}
	
	/**
	 * @param message
	 */
	public final void send(UPCMessage message){
		writeToClient(message);
	}
	
	/**
	 * @param message
	 */
	public final void sendFiltered(UPCMessage message, Filter filter){
		// A null filter sends without a check; otherwise the filter decides for this client.
		if(filter == null || filter.doFilter(this)){
			writeToClient(message);
		}
	}
	
	@Override
	public void sendMessage(String type, String... args){
		// The message starts with the type and three fixed arguments, followed by each given
		// argument in order.
		UPCMessage adminMessage = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
		adminMessage.addArg(type);
		adminMessage.addArg("2");
		adminMessage.addArg("");
		adminMessage.addArg("");
		for(int i=0, l=args.length; i<l; i++){
			adminMessage.addArg(args[i], true);
		}
		
		writeToClient(adminMessage);		
	}	
	
	/**
	 * Same message as sendMessage, built only when the filter is null or accepts this client.
	 */
	public void sendMessageFiltered(Filter filter, String type, String... args){
		if(filter == null || filter.doFilter(this)){
			UPCMessage adminMessage = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
			adminMessage.addArg(type);
			adminMessage.addArg("2");
			adminMessage.addArg("");
			adminMessage.addArg("");
			for(int i=0, l=args.length; i<l; i++){
				adminMessage.addArg(args[i], true);
			}
		
			writeToClient(adminMessage);
		}
	}

	@Override
	public String login(String userId, String password){
		synchronized(this){
			if(!m_isShutdown){
				// The lock covers only the already-logged-in test; the persistence call below runs
				// outside it.
				loginLock.lock();
				try{
					if(account != null){
						return "ALREADY_LOGGED_IN";
					}
				}finally{
					loginLock.unlock();
				}
				
				String result;
				try {
					// Any result but SUCCESS, including 'ERROR' after a DatasourceException, is
					// returned as is and nothing else changes.
					result = server.getPersistenceManager().loginAccount(this, userId, password);
				} catch (DatasourceException e) {
					result = "ERROR";
					logger.error("Exception logging in account [" + userId + "].", e);
				}
				
		        if(!"SUCCESS".equals(result)){
		        	return result;
		        }
				
				// In the case that there is already someone logged in
				// with this account, log the new client in, but log
				// the other client off.
				if(server.isAccountOnline(userId)){
					try {
						LocalClient loggedIn = server.getLoggedInClient(userId);
						loggedIn.shutdown(true);
					} catch (ClientNotFoundException e) {
						// The other client is already gone.
					}				
				}
						
				// Observers get the full message: client ID, user ID, the account's attributes,
				// then a scope and attribute-list pair for each scope of client attributes.
				UPCMessage loginMsg = new UPCMessage(UPCMethod.S2C_LOGGED_IN.id);
				loginMsg.addArg(clientId);
				loginMsg.addArg(userId, true);
				
				// account is read here without a null check, so a SUCCESS result from loginAccount
				// must come with the account attached to this client.
				String accountAttrs = account.serializeAttributeMap();
				loginMsg.addArg(accountAttrs, true);
				
				Map allAttributes = attributes.getAttributesByScope();
				Map mapForCurrentScope;
				String currentScope;
				StringBuilder attrsForCurrentScope = new StringBuilder(256);
				for(Iterator scopeIterator = allAttributes.keySet().iterator(); scopeIterator.hasNext();){
					attrsForCurrentScope.delete(0, attrsForCurrentScope.length());
					currentScope = (String)scopeIterator.next();
					loginMsg.addArg(currentScope, true);
					mapForCurrentScope = (Map)allAttributes.get(currentScope);
					for(Iterator attrMapIterator = mapForCurrentScope.keySet().iterator();attrMapIterator.hasNext();){
						String attrName = (String)attrMapIterator.next();
						Attribute currentAttr = (Attribute)mapForCurrentScope.get(attrName);
						attrsForCurrentScope.append(attrName).append('|')
								.append(currentAttr.nullSafeGetValue()).append('|')
								.append(currentAttr.getFlags()).append('|');
					}
					// Strips the trailing '|' from each scope's list.
					attrsForCurrentScope.deleteCharAt(attrsForCurrentScope.length() - 1);
					loginMsg.addArg(attrsForCurrentScope.toString(), true);
				}
				
				for (Iterator i = observers.iterator(); i.hasNext();){
					((LocalClient)i.next()).send(loginMsg);
				}
				
				// Server registration happens after observers are told and before the client
				// itself and its rooms are.
				server.onClientLogin(userId, this);
				
				// Send the client its own login notification
				UPCMessage proxyLoginMsg = new UPCMessage(UPCMethod.S2C_LOGGED_IN.id);
				proxyLoginMsg.addArg(clientId);
				proxyLoginMsg.addArg(userId, true);
				proxyLoginMsg.addArg(accountAttrs,true);
				send(proxyLoginMsg);
				
				// Send this to all the rooms
				synchronized(occupiedRooms){
					for (Iterator i = occupiedRooms.iterator(); i.hasNext();){
						try {
							LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
							scopedRoom.notifyOccupantLoginLogoff(this, account);
						} catch (RoomNotFoundException e) {}
					}
				}
				synchronized(observedRooms){
					for (Iterator i = observedRooms.iterator(); i.hasNext();){
						try {
							LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
							scopedRoom.notifyObserverLoginLogoff(this, account);
						} catch (RoomNotFoundException e) {}
					}
				}
				// isLoggedIn is now true, so the refreshed _ROLES vector has its login bit set.
				updateRolesAttribute();
				return "SUCCESS";
			}else{
				return "CLIENT_SHUTDOWN";
			}
		}
	}
	
	@Override
	public String logoff(String password){
			// Unlike login, this method does not lock this; only the logged-in test is under
			// loginLock.
			loginLock.lock();
			try{
				if(account == null){
					return "NOT_LOGGED_IN";
				}
			}finally{
				loginLock.unlock();
			}
			
	        String result;
			try {
				// Any result but SUCCESS returns early with the account still attached.
				result = server.getPersistenceManager().logoffAccount(this, account, password);
			} catch (DatasourceException e) {
				result = "ERROR";
				logger.error("Exception logging off account [" + account.getUserID() + "].", e);
			}
			
	        if(!"SUCCESS".equals(result)){
	        	return result;
	        }
	        
			// The message is built while the account still exists, and the user ID is kept in a
			// local before account is cleared, since onClientLogoff needs it.
			UPCMessage logoffMsg = new UPCMessage(UPCMethod.S2C_LOGGED_OFF.id);
			logoffMsg.addArg(clientId);
			logoffMsg.addArg(account.getUserID(), true);
			account.setClient(null);
			
			// Cache userId prior to nulling account
			// For use in onClientLogoff
			String userId = account.getUserID();
			account = null;
			
			for (Iterator i = observers.iterator(); i.hasNext();){
				((LocalClient)i.next()).send(logoffMsg);
			}
						
			synchronized(occupiedRooms){
				for (Iterator i = occupiedRooms.iterator(); i.hasNext();){
					try {
						LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
						scopedRoom.sendOccupantLoginMessage(this, logoffMsg);
					} catch (RoomNotFoundException e) {}
				}
			}
			synchronized(observedRooms){
				for (Iterator i = observedRooms.iterator(); i.hasNext();){
					try {
						LocalRoom scopedRoom = server.getLocalRoom((String)i.next());
						scopedRoom.sendObserverLoginMessage(this, logoffMsg);
					} catch (RoomNotFoundException e) {}
				}
			}
						
			// Alert the system that the client is
			// logging off.  We send the user id
			// since the client no longer has it.
			server.onClientLogoff(this, userId, logoffMsg);
			
			// The client hears of its own logoff after all other parties and before shutdown(),
			// since writeToClient drops messages after that.
			send(logoffMsg);
			
			// Logging off always ends the session.
			shutdown();
			
			return "SUCCESS";
	}

	/**
	 * Is this client currently logged in?
	 */
	@Override
	public boolean isLoggedIn(){
		return account != null;
	}
	
	/**
	 * Get the time that this client connected to the server, taken
	 * from the "_CT" attribute.
	 */
	@Override
	public long getConnectToServerTime(){
		// Requires _CT to be set with a Long value; a missing attribute throws
		// NullPointerException and another value type throws ClassCastException.
		return ((Long)getAttribute("_CT").getValue()).longValue();
	}
	
	/**
	 * Get the gateway that this client connected to the server through.
	 */
	public Gateway getGateway(){
		return context.getGateway();
	}
	
	/**
	 * Stores the update levels for the given room, mirrors them in the
	 * "_UL" attribute and applies them to the room if the client is in it.
	 * @param levels
	 */
	@Override
	public void setUpdateLevels(String roomID, int levels){
		// Check for occupant shared 
		if((levels & (UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit |
			          UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit))!= 0){
			// Example: levels with only OCCUPANT_SHARED_ROOM_ATTRIBUTES set also get OCCUPANT_LIST
			// before being stored; the observer bits add OBSERVER_LIST the same way.
			levels |= UpdateLevel.OCCUPANT_LIST.bit;
		}
		
		// Check for observer shared
		if((levels & (UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit |
			          UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit))!= 0){
			levels |= UpdateLevel.OBSERVER_LIST.bit;
		}
		
		// Store the Client's update levels
		updateLevels.put(roomID, Integer.valueOf(levels));
		
		// Set the update level in the client's attribute
		// manager.
		try {
			// _UL is stored in the room's own scope, so each room keeps its own value.
			setAttribute("_UL", levels,roomID, Attribute.FLAG_NONE);
		} catch (AttributeException e) {
			logger.error("Cannot set update level attribute for client.",e);
		}
		
		// Check to see if the client is either occupying
		// or observing the room
		if(occupiedRooms.contains(roomID) || 
		   observedRooms.contains(roomID)){
			// For a room the client neither occupies nor observes, the levels are only stored in
			// the map and in _UL.
			try{
				server.getLocalRoom(roomID).updateClientLevels(levels, this);
			}catch(RoomNotFoundException e){
				logger.debug("Room [" + roomID + "] was shutdown while trying to set level.");
			}
		}
	}
	
	@Override
	public Integer getUpdateLevels(String roomId){
		// null when setUpdateLevels never ran for the room, or after onShutdown cleared the map.
		return (Integer)updateLevels.get(roomId);
	}
	
	/**
	 * Updates the _ROLES attribute to match the current login
	 * and admin state of the client.
	 */
	public void updateRolesAttribute(){
		// Example: a logged-in non-admin gets 1, an admin not logged in gets 4, and a logged-in
		// admin gets 5; the vector is stored in the global scope.
		int roleVector = (this.isLoggedIn() ? 1 : 0) | (this.isAdmin() ? 4 : 0);
		try {
			setAttribute("_ROLES", roleVector ,"", 68);
		} catch (AttributeException e) {
			logger.error("Unable to update attribute [_ROLES] for client ["+clientId+"].", e);
		}		
	}
	
	@Override
	public boolean equals(Object otherObject){
		if(!(otherObject instanceof LocalClient)){
			return false;
		}else{
			// Identity is the client ID alone, matching hashCode; both need initialize to have set
			// clientId.
			return ((LocalClient)otherObject).clientId.equals(clientId); 
		}
	}
	
	@Override
	public int hashCode(){
		return clientId.hashCode();
	}
		
	public boolean initialize(DefaultClientContext context)
	{
		this.context = context;
		clientId = context.getClientID();
		attributes = new AttributeManager(this);
		
		// The IO gets its own context holding a back-reference to this client.
		BasicClientContext clientIOContext = new BasicClientContext();
		
		clientIOContext.setClient(this);
		
		// These collections are made before the IO init, so the shutdown on its failure finds them.
		occupiedRooms = new HashSet();
		watchedRoomQualifiers = new HashSet();
		observedRooms = new HashSet();
		
		observingClients = new HashSet();
		pendingWatch = new HashSet();
		
		observers = new CopyOnWriteArraySet();
		
		// Both notices are built once, after clientId is known.
		observeMessage = new UPCMessage(UPCMethod.S2C_CLIENT_OBSERVED.id);
		observeMessage.addArg(clientId);
		
		stopObserveMessage = new UPCMessage(UPCMethod.S2C_STOPPED_OBSERVING_CLIENT.id);
		stopObserveMessage.addArg(clientId);
		
		updateLevels = new HashMap();
		
		// On IO init failure the client shuts itself down and reports false back through onInit.
		if(!clientIO.init(clientIOContext)){
			logger.error("Error creating IO for client ["+getClientID()+"]");
			shutdown();
			return false;
		}	
		return true;
	}

	@Override
	public void onStart(){
		// The IO starts before the server learns of the client.
		clientIO.start();
		server.onClientAdded(this);
	}
	
	/**
	 * Tears the client down: stops its IO, leaves and stops observing rooms,
	 * logs it off, drops its room watches, detaches observers and observed
	 * clients, removes it from the server and dispatches SHUTDOWN.
	 */
	@Override
	public void onShutdown(){
		// Recorded so runDiagnostic can show which thread is tearing this client down.
		killingThread = Thread.currentThread();
		if(logger.isDebugEnabled()){
			logger.debug("Client [" + clientId + "] is being removed.");
		}
		
		// Kill the message queue
		if(clientIO != null){
			try{
				// Flushing happens only when requested and the server itself is not shut down; IO
				// shutdown runs in any case and its errors are only logged.
				if(flushOnShutdown && !server.m_isShutdown){
					clientIO.disconnect();
				}
			}catch(Exception e){
				logger.error("Error sending remaining messages in client [" + clientId + "].",e);
			}
			try{
				clientIO.shutdown();
			}catch(Exception e){
				logger.error("Error killing IO in client ["+clientId+"].",e);
			}
		}
	
		try{
			// During a server shutdown rooms are not left one by one. The set is cloned because
			// leaveRoom removes from occupiedRooms while the loop runs.
			if(!server.isShutdown()){
				for (Iterator i = ((HashSet)occupiedRooms.clone()).iterator(); i.hasNext();){
					try{
						leaveRoom((String)i.next());
					}catch (Exception e){
						logger.error("Error while removing client [" + clientId + "] from room.", e);
					}
				}
			}
		}catch(Exception e){
			logger.error("Error while removing client [" + clientId + "] from rooms.", e);
		}	
		
		// Logoff client
	    if(account != null){
	    	try{
	    		// logoff uses the account's stored password, informs rooms, observers and the
	    		// server, and calls shutdown() itself.
	    		logoff(account.getPassword());
	    	}catch (Exception e){
				logger.error("Error logging off client [" + clientId + "].", e);
	    	}
	    }
	    
		try{
			// Each accepted watch is removed from the server; an error ends the loop and is
			// logged, and the set is cleared either way.
			for (Iterator i = watchedRoomQualifiers.iterator(); i.hasNext();){
				String scope = (String)i.next();
				Union.getInstance().getServer().removeRoomWatch(scope, this);
			}
		}catch(Exception e){
			logger.error("Error in Client [" + clientId + "] while cleaning up watched rooms.");
		}
		watchedRoomQualifiers.clear();
	    
		try{
			for (Iterator i = pendingWatch.iterator(); i.hasNext();){
				String scope = (String)i.next();
				Union.getInstance().getServer().removeRoomWatch(scope, this);
			}
		}catch(Exception e){
			logger.error("Error in Client [" + clientId + "] while cleaning up watched rooms.");
		}	    
	    
	    pendingWatch.clear();
	    
	    // Unobserve all observed rooms
		for (Iterator i = ((HashSet)observedRooms.clone()).iterator(); i.hasNext();){
			// Iterates a clone because stopObservingRoom removes from observedRooms; a room that
			// no longer exists is dropped locally instead.
			String roomID = (String)i.next();
			try{
				stopObservingRoom(roomID);
			}catch(RoomNotFoundException re){
				observedRooms.remove(roomID);
			}
		}

		observedRooms.clear();
		
		// Returns NOT_WATCHING without effect when security was never watched.
		unwatchSecurity();
		
		// Observers learn that the client left the server before they are detached.
		if(!observers.isEmpty()){
			UPCMessage leaveServerMessage = 
				new UPCMessage(UPCMethod.S2C_CLIENT_REMOVED_FROM_SERVER.id);
			leaveServerMessage.addArg(clientId);
			for(Iterator i = observers.iterator(); i.hasNext();){
				((LocalClient)i.next()).send(leaveServerMessage);
			}
		}
		
		// Each observer forgets this client and is removed, which sends it the stopped-observing
		// notice; the copy-on-write iterator is unaffected by those removals.
		for(Iterator i = observers.iterator(); i.hasNext();){
			LocalClient observer = (LocalClient)i.next();
			observer.forgetObserving(this);
			removeObserver(observer);
		}
		
		observers.clear();
		
		// Stop this client from observing others
		synchronized(observingClients){
			// Detaches from each client this one observes.
			for(Iterator i = observingClients.iterator(); i.hasNext();){
				((LocalClient)i.next()).removeObserver(this);
			}
		}
		
		observingClients.clear();
	
		try{
			// Server removal comes after rooms, account, watches and observers are detached.
			server.onClientRemoved(this);
		}catch(Exception e){
			logger.error("Error while removing from server client [" + clientId + "]", e);
		}
		
		if(logger.isDebugEnabled()){
			Attribute connectTimeAttr = getAttribute("_CT");
			if(connectTimeAttr != null){
				// Example: 90500 ms since _CT logs 90 seconds, as integer division drops the
				// fraction.
				long secondsConnected = (System.currentTimeMillis() - ((Long)connectTimeAttr.getValue()).longValue()) / 1000;
				logger.debug("Client [" + clientId + "] removed from server after [" + secondsConnected + "] seconds.");	
			}else{
				logger.debug("Client removed before ConnectTime attribute set.");
			}
		}
		
		updateLevels.clear();
		
		killingThread = null;
		// The SHUTDOWN event is dispatched last, once the client is fully detached.
		dispatchEvent("SHUTDOWN", EventFactory.createClientEvent(this));
	}
	
	@Override
	public String toString(){
		return "LocalClient [" + clientId + "]";
	}
	
	@Override
	public void runDiagnostic(DiagnosticWriter writer){
		writer.writeObjectStart("Client [" + clientId + "]");
		super.runDiagnostic(writer);
		// 'Last Active' reports lastHeartbeatTime, which every received message updates.
		writer.write("Session", context.getSessionID());
		writer.write("Gateway", context.getGateway().getContext().getServiceDef().getId());
		writer.write("Last Active", new Date(lastHeartbeatTime).toString());
		attributes.writeDiagnostics(writer);
		writer.write("Is Remote", remote);
		writer.write("Killing Thread", killingThread);
		synchronized(occupiedRooms){
			writer.write("Occupying Rooms", PipeUtil.joinSet(occupiedRooms, "|"));
		}
		synchronized(observedRooms){
			writer.write("Observing Rooms", PipeUtil.joinSet(observedRooms, "|"));
		}
		synchronized(watchedRoomQualifiers){
			writer.write("Watching Rooms", PipeUtil.joinSet(watchedRoomQualifiers, "|"));
		}		
		
		// Known IO classes are called directly; any other is tried by reflection, and a missing or
		// failing runDiagnostic only logs a warning.
		if(clientIO instanceof XmlSocketClient){
			((XmlSocketClient)clientIO).runDiagnostic(writer);								
		}else if(clientIO instanceof HttpClientIO){
			((HttpClientIO)clientIO).runDiagnostic(writer);
		}else if(clientIO instanceof NIOClientIO){
			((NIOClientIO)clientIO).runDiagnostic(writer);
		}else{
			try{
				clientIO.getClass().getMethod("runDiagnostic", new Class[]{DiagnosticWriter.class}).invoke(clientIO, new Object[]{writer});				
			}catch(Exception e){
				logger.warn("ClientIO does not implement runDiagnostic() so no diagnostic possible.");
			}
		}
		
		if(account != null){
			account.runDiagnostic(writer);
		}
		writer.writeObjectEnd("Client [" + clientId + "]");
	}

	@Override
	public boolean onInit(InitContext context) {
		// The cast means a context of any other type throws ClassCastException.
		return initialize((DefaultClientContext)context);
	}
}
