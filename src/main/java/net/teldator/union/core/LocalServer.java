/*
 * Keeps this node's registries of rooms, clients, logged-in accounts, server modules and gateways,
 * and the sets of clients watching for room, client and account changes. initServer builds the
 * subsystems (module loader, persistence, security, cluster, UPC processing) and then creates the
 * configured modules, gateways and rooms. onStart starts the subsystems and schedules periodic
 * tasks, and onShutdown tears everything down before nulling the collections. Room creation fires
 * events, loads modules through reflection, notifies watchers and, in master-slave clusters, tells
 * other nodes about master rooms. Compound changes to a shared map are guarded by synchronizing on
 * that map object.
 */
package net.teldator.union.core;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.teldator.union.api.Account;
import net.teldator.union.api.Client;
import net.teldator.union.api.Cluster;
import net.teldator.union.api.Connection;
import net.teldator.union.api.Module;
import net.teldator.union.api.Request;
import net.teldator.union.api.Room;
import net.teldator.union.api.Security;
import net.teldator.union.api.Server;
import net.teldator.union.api.UPCProcessor;
import net.teldator.union.cluster.ClusterManager;
import net.teldator.union.cluster.ClusterRole;
import net.teldator.union.cluster.NodeConnection;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.AttributeHolderType;
import net.teldator.union.core.attribute.AttributeManager;
import net.teldator.union.core.attribute.DefaultAttribute;
import net.teldator.union.core.connection.AbstractConnection;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.connection.GatewayFactory;
import net.teldator.union.core.connection.protocol.NioGateway;
import net.teldator.union.core.connection.xmlsocket.XmlSocketGateway;
import net.teldator.union.core.context.DefaultClientContext;
import net.teldator.union.core.context.BasicDefinitionContext;
import net.teldator.union.core.context.BasicServiceDefContext;
import net.teldator.union.core.context.ModuleContextImpl;
import net.teldator.union.core.context.BasicRoomDefContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.context.ServerInitContext;
import net.teldator.union.core.context.ServerContext;
import net.teldator.union.core.def.AttributeDef;
import net.teldator.union.core.def.GatewayDef;
import net.teldator.union.core.def.ModuleDef;
import net.teldator.union.core.def.RoomDef;
import net.teldator.union.core.event.ConnectionEvent;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.ManagedRemoteEventProducer;
import net.teldator.union.core.event.RemoteEvent;
import net.teldator.union.core.event.QueuedServerEvent;
import net.teldator.union.core.event.RemoteServerEvent;
import net.teldator.union.core.event.ServerEvent;
import net.teldator.union.core.exception.AccountNotFoundException;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.CreateGatewayException;
import net.teldator.union.core.exception.CreateModuleException;
import net.teldator.union.core.exception.CreateRoomException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.exception.GatewayAlreadyExistsException;
import net.teldator.union.core.exception.GatewayNotFoundException;
import net.teldator.union.core.exception.ModuleAlreadyExistsException;
import net.teldator.union.core.exception.ModuleNotFoundException;
import net.teldator.union.core.exception.RoomAlreadyExistsException;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.core.exception.UnionException;
import net.teldator.union.core.processing.UPCRequestProcessor;
import net.teldator.union.core.task.ClientTimeoutTask;
import net.teldator.union.core.task.ConnectionStatsTask;
import net.teldator.union.core.task.EmptyRoomCleanupTask;
import net.teldator.union.core.task.FixedDelay;
import net.teldator.union.core.task.ScheduledTask;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.LogUtil;
import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.core.util.Util;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.diagnostic.FileDiagnosticWriter;
import net.teldator.union.filter.Filter;
import net.teldator.union.module.RemoteRoomEventListener;
import net.teldator.union.module.RequiredAttribute;
import net.teldator.union.module.RoomEventListener;
import net.teldator.union.module.ServerEventListener;
import net.teldator.union.module.UPCEventListener;
import net.teldator.union.persistence.DisabledPersistenceManager;
import net.teldator.union.persistence.PersistenceManager;
import net.teldator.union.persistence.PersistenceService;
import net.teldator.union.security.BanSecurity;
import net.teldator.union.security.BannedDetails;

import org.apache.log4j.Logger;

/**
 * Listener registration and local event dispatch come from ManagedRemoteEventProducer. This class
 * supplies the tables that map event names to event classes, and it sends remote events through
 * the cluster manager.
 */
public class LocalServer extends ManagedRemoteEventProducer implements Server {
	private static Logger logger = Logger.getLogger( LocalServer.class );

	// Module Loader
	// --------------------------------------------------------------------------------
	private ModuleLoader moduleLoader;
	
	// Client Limit
	// --------------------------------------------------------------------------------
	private int maxClients = 1000;

	// Gateways
	// --------------------------------------------------------------------------------
	private HashMap gateways;

	// Rooms
	// --------------------------------------------------------------------------------
	private ServerInitContext serverContext;
	/**
	 * Keyed by the room's qualified ID. createRoomOnNode, despawnRoom, snapshot building and
	 * iteration lock this map object, so code that checks and then inserts or removes must hold
	 * the same lock.
	 */
	private HashMap rooms;

	// Clients
	// --------------------------------------------------------------------------------
	private HashMap clients;
	/**
	 * Maps an account ID to the LocalClient logged in with it. put replaces any earlier entry, so
	 * each account ID resolves to at most one client.
	 */
	private HashMap loggedInClients;

	// Modules
	// --------------------------------------------------------------------------------
	private HashMap serverModules;

	// Watchers / Subscribers
	// --------------------------------------------------------------------------------
	private Map roomWatchers;
	/**
	 * Clients that receive notices when a client is added, removed, logs in or logs off.
	 * Membership changes go through addClientWatcher, removeClientWatcher and onClientRemoved.
	 */
	private Set clientWatchers;
	/**
	 * Clients notified with S2C_ACCOUNT_ADDED or S2C_ACCOUNT_REMOVED when createAccount or
	 * removeAccount gets SUCCESS from persistence.
	 */
	private Set accountWatchers;

	// Registry
	// --------------------------------------------------------------------------------
	private static SessionManager clientRegistry = Union.getInstance().getSessionManager();

	// Persistence
	// --------------------------------------------------------------------------------
	private PersistenceService persistenceManager;

	// Security
	// --------------------------------------------------------------------------------
	private BanSecurity securityManager;

	// Message Manager
	// --------------------------------------------------------------------------------
	private UPCRequestProcessor messageManager;
	
	// Cluster Manager
	// --------------------------------------------------------------------------------
	private ClusterManager clusterManager;
	
	// Pre-Built Messages
	// --------------------------------------------------------------------------------
	private UPCMessage passwordChangedMessage;

	// Server Events
	// --------------------------------------------------------------------------------
	private static Map eventClassMap = new HashMap();
	static {
		// Static table of local server event names and the event class each one carries. It is
		// shared by every LocalServer instance and returned by getEventClassMap.
		eventClassMap.put( "ACCOUNT_CREATED", ServerEvent.class );
		eventClassMap.put( "ACCOUNT_REMOVED", ServerEvent.class );
		eventClassMap.put( "CLIENT_ADDED", ServerEvent.class );
		eventClassMap.put( "CLIENT_READY", ServerEvent.class );
		eventClassMap.put( "CLIENT_REMOVED", ServerEvent.class );
		eventClassMap.put( "CLIENT_LOGIN", ServerEvent.class );
		eventClassMap.put( "CLIENT_LOGOFF", ServerEvent.class );
		eventClassMap.put( "ROOM_CREATE_REQUESTED", ServerEvent.class );
		eventClassMap.put( "ROOM_CREATED", ServerEvent.class );
		eventClassMap.put( "ROOM_REMOVED", ServerEvent.class );		
		// Connection events carry the connection and its address, and are built in
		// acceptConnection and onConnectionClosed.
		eventClassMap.put( "CONNECTION", ConnectionEvent.class);
		eventClassMap.put( "CONNECTION_CLOSED", ConnectionEvent.class);
	}
	
	/**
	 * Returns the shared static map itself, not a copy, so a change made through it affects every
	 * instance.
	 */
	@Override
	public Map getEventClassMap() { return eventClassMap; }
	
	
	//Remote Events
	// --------------------------------------------------------------------------------
	private static Map remoteEventClassMap = new HashMap();
	static {
		// Remote events that tell other cluster nodes about room creation and removal.
		// createRoomOnNode, announceMasterRooms and despawnRoom send them.
		remoteEventClassMap.put("REMOTE_ROOM_CREATED", RemoteServerEvent.class);
		remoteEventClassMap.put("REMOTE_ROOM_REMOVED", RemoteServerEvent.class);
	}
	
	@Override
	public Map getRemoteEventClassMap() { return remoteEventClassMap; }
	
	@Override
	public void dispatchRemoteEvent(String eventName, RemoteEvent event) {
		// Broadcast form with no target node: the event is wrapped with its name in a
		// QueuedServerEvent and passed to the cluster manager.
		clusterManager.sendObject( new QueuedServerEvent(eventName, event)  );
	}
	
	@Override
	public void dispatchRemoteEvent(String eventName, RemoteEvent event, String nodeID) {
		// When the target is this node, the network is skipped and the event is dispatched
		// locally. Any other node ID gets the wrapped event sent to that node only.
		if(clusterManager.getNodeID().equals(nodeID))
			dispatchRemoteEventLocally( eventName, event  );
		else
			clusterManager.sendObject( new QueuedServerEvent(eventName, event) , nodeID );
	}
	
	/**
	 * For each MASTER room, sends REMOTE_ROOM_CREATED with the room's definition under ROOMDEF to
	 * the remote node of the given connection. That node gets the same event that createRoomOnNode
	 * broadcasts when a master room is created.
	 */
	public void announceMasterRooms(NodeConnection nodeConnection) {
		// The rooms lock keeps the map from changing while it is iterated and events are queued.
		synchronized (rooms) {
			for (Iterator i = rooms.values().iterator(); i.hasNext();) {
				LocalRoom room = (LocalRoom) i.next();
				if(room.getClusterRole() == ClusterRole.MASTER) {
					Map arguments = new HashMap();
					arguments.put("ROOMDEF", room.getContext().getRoomDef());					
					dispatchRemoteEvent("REMOTE_ROOM_CREATED", EventFactory.createRemoteServerEvent(clusterManager.getNodeID(), room.getQualifiedID(), arguments), nodeConnection.getRemoteNodeID());					
				}
			}
		}
	}
	
	/**
	 * Handles rooms tied to the given node. Each MASTER room receives a local REMOVE_SLAVE_ROOM
	 * event naming that node, sent to this node's own ID. SLAVE rooms whose master is that node
	 * are collected for shutdown.
	 */
	public void removeSlaveRoomsOfNode(String nodeID) {
		List slaveRooms = new ArrayList();
		synchronized(rooms) {
			for (Iterator i = rooms.values().iterator(); i.hasNext();) {
				LocalRoom room = (LocalRoom) i.next();
				if(room.getClusterRole() == ClusterRole.MASTER) {
					room.dispatchRemoteEvent("REMOVE_SLAVE_ROOM", EventFactory.createRemoteRoomEvent(nodeID, room.getQualifiedID()), clusterManager.getNodeID());
				}
				else if(room.getMasterNodeID().equals(nodeID) && room.getClusterRole() == ClusterRole.SLAVE)
					slaveRooms.add(room);
			}
		}
		// Collected slave rooms are shut down after the rooms lock is released, so the shutdown
		// work is kept apart from the iteration over the rooms map.
		for (Iterator iter = slaveRooms.iterator(); iter.hasNext();) {
			LocalRoom slaveRoom = (LocalRoom) iter.next();
			slaveRoom.shutdown();
		}
	}
	
	
	@Override
	public Cluster getCluster() { return clusterManager; }
	public ClusterManager getClusterManager() { return clusterManager; }

	public PersistenceService getPersistenceManager() {	return persistenceManager; }

	public UPCRequestProcessor getMessageManager() { return messageManager; }

	/**
	 * Delegates to persistence. A DatasourceException is logged and turned into the result string
	 * "ERROR" instead of being thrown.
	 */
	public String observeAccount( String accountID, LocalClient client ) {
		try {
			return persistenceManager.observeAccount( accountID, client );
		} catch ( DatasourceException e ) {
			logger.error( "Client ["+client.getClientID()+"] could not observe account [" + accountID + "].", e);
		}
		
		return "ERROR";
	}
	
	/**
	 * Same error handling as observeAccount: a datasource failure becomes the string "ERROR".
	 */
	public String stopObservingAccount( String accountID, LocalClient client ) {
		try {
			return persistenceManager.stopObservingAccount( accountID, client );
		} catch ( DatasourceException e ) {
			logger.error( "Client ["+client.getClientID()+"] could not stop observing account [" + accountID + "].", e);
		}
		
		return "ERROR";
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public boolean watchForRooms( String qualifier, String includeSubqualifiers, LocalClient client ) {
		// An invalid qualifier gets an INVALID_QUALIFIER result and a false return, and registers
		// nothing.
		if ( ! Util.isValidQualifier( qualifier ) ) {
			UPCMessage invalidQualifierMessage = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ROOMS_RESULT.id);
			invalidQualifierMessage.addArg(qualifier, true);
			invalidQualifierMessage.addArg(includeSubqualifiers);
			invalidQualifierMessage.addArg("INVALID_QUALIFIER");
			client.send(invalidQualifierMessage);
			
			return false;
		}
		
		// Chooses the key used in roomWatchers. An empty qualifier with includeSubqualifiers
		// "true" means every room and is stored under "*.*", the key createRoomOnNode and
		// despawnRoom read as the global set. Examples: ("", "true") gives "*.*", ("lobby",
		// "false") gives "lobby", and ("lobby", "true") also gives "lobby", so in that case the
		// flag is only echoed in replies.
		String indexedQualifier = ( "".equals(qualifier) && "true".equals(includeSubqualifiers) ) ? "*.*" : qualifier;		
		
		try {
			synchronized(roomWatchers) {
				// The first watcher for a key creates its set. A client already in the set gets
				// ALREADY_WATCHING and false, with no snapshot.
				Set watchers = (Set) roomWatchers.get(indexedQualifier);			
				if(watchers == null) {
					watchers = new HashSet();
					roomWatchers.put(indexedQualifier, watchers);
				} else if(watchers.contains(client)) {
					UPCMessage alreadyWatchingMessage = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ROOMS_RESULT.id);
					alreadyWatchingMessage.addArg(qualifier, true);
					alreadyWatchingMessage.addArg(includeSubqualifiers);
					alreadyWatchingMessage.addArg("ALREADY_WATCHING");
					client.send(alreadyWatchingMessage);
					
					return false;
				}
				watchers.add(client);
				
				UPCMessage successMessage = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ROOMS_RESULT.id);
				successMessage.addArg(qualifier, true);
				successMessage.addArg(includeSubqualifiers);
				successMessage.addArg("SUCCESS");
				client.send(successMessage);
			}
		} catch(Exception e) {
			// Any exception while registering is reported to the client as ERROR and logged, and
			// the method returns false.
			UPCMessage errorMessage = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ROOMS_RESULT.id);
			errorMessage.addArg(qualifier);
			errorMessage.addArg(includeSubqualifiers);
			errorMessage.addArg("ERROR");
			client.send(errorMessage);
			
			logger.error("Error watching for rooms.", e);
			
			return false;
		}
		
		// Sent after the roomWatchers lock is released: a full snapshot with an empty cookie. The
		// client starts from the current room list and then receives S2C_ROOM_ADDED and
		// S2C_ROOM_REMOVED updates.
		client.send(buildRoomListSnapshot("", qualifier, includeSubqualifiers));

		return true;
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public UPCMessage buildRoomListSnapshot(String cookie, String qualifier, String includeSubqualifiers) {
		// Argument layout is cookie, qualifier, includeSubqualifiers, followed by
		// qualifier/room-list pairs. When no rooms match, only the three header arguments are
		// returned.
		UPCMessage message = new UPCMessage(UPCMethod.S2C_ROOMLIST_SNAPSHOT.id);
		message.addArg(cookie);
		message.addArg(qualifier, true);
		message.addArg(includeSubqualifiers);
		
		// The whole-server case takes every room. Otherwise only rooms whose qualifier equals the
		// given string exactly are taken, so subqualifiers are not included.
		List roomList = ( "".equals(qualifier) && "true".equals(includeSubqualifiers) ) ? getRooms() : getRooms(qualifier);
		if(roomList.isEmpty())
			return message;

		// Whole-server case: rooms are grouped by qualifier, and one pair is appended per
		// qualifier with its simple room IDs joined by "|". For example, a qualifier Q holding
		// rooms r1 and r2 adds (Q, "r1|r2"). Pair order follows HashMap iteration and is not
		// sorted.
		if( "".equals(qualifier) && "true".equals(includeSubqualifiers) ) {
			Map subqualifierSets = new HashMap(); // key: qualifier, value: set of subqualifiers			
			synchronized(rooms) {
				for (Iterator i = rooms.keySet().iterator(); i.hasNext();) {
					String FQN = (String) i.next();
					String roomQualifier = Util.getQualiferFromFQName(FQN);
					Set subqualifierSet = (Set) subqualifierSets.get(roomQualifier);
					if(subqualifierSet == null) {
						subqualifierSet = new HashSet();
						subqualifierSets.put(roomQualifier, subqualifierSet);
					}
					subqualifierSet.add(Util.getSimplifiedFromFQName(FQN));
				}				
			}
			
			for (Iterator i = subqualifierSets.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				message.addArg((String)entry.getKey(), true);
				message.addArg(PipeUtil.joinSet((Set)entry.getValue(), "|"), true);				
			}
		} else {
			// Single-qualifier case: one pair holding the qualifier and its rooms' simple IDs. The
			// list is fetched again, so it reflects the rooms map at this moment.
			message.addArg(qualifier);
			
			List subQualifiedRooms = getRooms(qualifier);
			StringBuilder roomIDList = new StringBuilder( 128 );
			for(int j = 0; j<subQualifiedRooms.size(); j++) {
				LocalRoom room = (LocalRoom) subQualifiedRooms.get( j );
				roomIDList.append(room.getSimpleID());
				// A separator is written only between entries. Three rooms a, b and c give
				// "a|b|c", with no trailing pipe.
				if(j<subQualifiedRooms.size()-1)
				roomIDList.append("|");
			}
			
			message.addArg(roomIDList.toString(), true);
		}
		
		return message;
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public void removeRoomWatch( String qualifier, LocalClient client ) {
		// Removes by the raw key with no "*.*" mapping, so the caller passes the key as stored. A
		// set left empty is dropped so that lookups do not find empty sets.
		synchronized ( roomWatchers ) {
			Set watchers = (Set) roomWatchers.get( qualifier );
			if ( watchers != null ) {
				watchers.remove( client );
				if ( watchers.isEmpty() )
					roomWatchers.remove( qualifier );
			}
		}
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public void stopWatchingForRooms( String qualifier, String includeSubqualifiers, LocalClient client ) {
		// Mirrors watchForRooms and uses the same key mapping, so ("", "true") removes the client
		// from the "*.*" set.
		if ( ! Util.isValidQualifier( qualifier ) ) {
			UPCMessage invalidQualifierMessage = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_ROOMS_RESULT.id);
			invalidQualifierMessage.addArg(qualifier, true);
			invalidQualifierMessage.addArg(includeSubqualifiers);
			invalidQualifierMessage.addArg("INVALID_QUALIFIER");
			client.send(invalidQualifierMessage);
			return;
		}
		
		String indexedQualifier = ( "".equals(qualifier) && "true".equals(includeSubqualifiers) ) ? "*.*" : qualifier;
		
		try {
			synchronized(roomWatchers) {
				Set watchers = (Set) roomWatchers.get(indexedQualifier);
				// Reports NOT_WATCHING both when the key has no set and when the set lacks this
				// client. Nothing changes in either case.
				if(watchers == null || !watchers.contains(client)) {
					UPCMessage notWatchingMessage = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_ROOMS_RESULT.id);
					notWatchingMessage.addArg(qualifier, true);
					notWatchingMessage.addArg(includeSubqualifiers);
					notWatchingMessage.addArg("NOT_WATCHING");
					client.send(notWatchingMessage);
					return;
				}
				watchers.remove(client);
				// An emptied set is removed so the key stops matching in createRoomOnNode and
				// despawnRoom.
				if(watchers.isEmpty())
					roomWatchers.remove(indexedQualifier);
				
				UPCMessage successMessage = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_ROOMS_RESULT.id);
				successMessage.addArg(qualifier, true);
				successMessage.addArg(includeSubqualifiers);
				successMessage.addArg("SUCCESS");
				client.send(successMessage);
			}
		} catch(Exception e) {
			// Any exception is reported to the client as ERROR and logged, and no result is
			// returned to the caller.
			UPCMessage errorMessage = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_ROOMS_RESULT.id);
			errorMessage.addArg(qualifier, true);
			errorMessage.addArg(includeSubqualifiers);
			errorMessage.addArg("ERROR");
			client.send(errorMessage);
			logger.error("Error stop watching for rooms.", e);
		}
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public String addClientWatcher(LocalClient client) {
		// Returns a status string for the caller to pass on. The check and the add happen under
		// one lock, so two concurrent requests from the same client get one SUCCESS and one
		// ALREADY_WATCHING.
		synchronized(clientWatchers) {
			if(clientWatchers.contains(client))
				return "ALREADY_WATCHING";
			clientWatchers.add(client);
			return "SUCCESS";
		}
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public String addAccountWatcher(LocalClient client) {
		// Account-watcher counterpart of addClientWatcher, with the same status strings.
		synchronized(accountWatchers) {
			if(accountWatchers.contains(client))
				return "ALREADY_WATCHING";
			accountWatchers.add(client);
			return "SUCCESS";
		}
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public String removeClientWatcher(LocalClient client) {
		// Returns NOT_WATCHING when the client was not registered. Otherwise the client is removed
		// and the method returns SUCCESS.
		synchronized(clientWatchers) {
			if(clientWatchers.contains(client)) {				
				clientWatchers.remove(client);
				return "SUCCESS";
			} else {
				return "NOT_WATCHING";
			}
		}
	}
	
	// Watchers
	// --------------------------------------------------------------------------------
	public String removeAccountWatcher(LocalClient client) {
		// Account-watcher counterpart of removeClientWatcher.
		synchronized(accountWatchers) {
			if(accountWatchers.contains(client)) {				
				accountWatchers.remove(client);
				return "SUCCESS";
			} else {
				return "NOT_WATCHING";
			}
		}
	}

	@Override
	public boolean containsRoom(String roomID) { synchronized(rooms) { return rooms.containsKey(roomID); }}

	/**
	 * A null or empty ID is rejected before the map is touched. The lookup runs without the rooms
	 * lock, and an exception from it is logged and treated as not found.
	 */
	public LocalRoom getLocalRoom(String roomID) throws RoomNotFoundException {
		LocalRoom room = null;
		if ( roomID == null || roomID.equals( "" ) )
			throw new RoomNotFoundException( roomID );

		try {
			room = (LocalRoom) rooms.get( roomID );
		} catch ( Exception ex ) {
			logger.error( "Error getting Room [" + roomID + "]", ex );
		}
		if ( room == null )
			throw new RoomNotFoundException( roomID );

		return room;
	}

	@Override
	public List getRooms( String qualifier ) {
		List roomList = new ArrayList();
		synchronized (rooms) {
		for (Iterator i = rooms.entrySet().iterator(); i.hasNext(); ) {			
			Map.Entry entry = (Map.Entry) i.next();			
			String FQN = (String) entry.getKey();
			if ( qualifier.equals( Util.getQualiferFromFQName( FQN ) ) )
				roomList.add( entry.getValue() );
		}
		}
		return roomList;
	}

	@Override
	public List getRooms( ) {
		List roomList = new ArrayList();
		synchronized (rooms) {
		for (Iterator i = rooms.values().iterator(); i.hasNext(); ) {
			roomList.add( i.next() );
		}
		}
		return roomList;
	}

	/**
	 * Returns the live map, not a copy. Callers that iterate or modify it must synchronize on it,
	 * as the methods here do. onStart hands this same map to EmptyRoomCleanupTask.
	 */
	public HashMap getRoomMap() {
		return rooms;
	}

	@Override
	public int getNumRooms() {
		// Reads the size without the rooms lock, so the value may be stale while rooms are being
		// created or removed.
		return rooms.size();
	}
	
	/**
	 * Shuts the room down and then rebuilds it from the definition. If something else took the ID
	 * in between, that room is kept and an info message is logged. A creation failure is logged,
	 * not thrown, so afterwards the room may be absent.
	 */
	public void restartRoom(LocalRoom room, RoomDef def) {
		room.shutdown();

		try {
			createRoom( def );
		} catch ( RoomAlreadyExistsException ex ) {
			logger.info( "Room [" + def.getRoomID()
							+ "] was created by another process during restart. Room may have been created with different RoomDef than original." );
		} catch ( CreateRoomException e ) {
			logger.error( "Exception restarting room ["+def.getRoomID()+"]", e);
		}
	}

	@Override
	public Room createRoom(RoomDef defn) throws RoomAlreadyExistsException, CreateRoomException {
		// Creates the room with this node as master, so a MASTER-SLAVE room made here becomes
		// MASTER.
		return createRoomOnNode(defn, clusterManager.getNodeID());
	}
	
	/**
	 * nodeID names the room's master node. Validation, the ROOM_CREATE_REQUESTED event, module
	 * loading, registration, initialization and start all run under the rooms lock, so two
	 * creations cannot claim the same ID. Watcher notices and the ROOM_CREATED and remote events
	 * are sent after the lock is released.
	 */
	public Room createRoomOnNode(RoomDef defn, String nodeID) throws RoomAlreadyExistsException, CreateRoomException {
		LocalRoom room;
		// Make sure this room does not already exist
		synchronized (rooms) {
			// The duplicate check applies only when an ID is supplied. A generated ID is checked
			// against the map later.
			if ( defn.getRoomID() != null && rooms.containsKey( defn.getRoomID() ) ) {
				throw new RoomAlreadyExistsException( defn.getRoomID() );
			}
			
			Map arguments = new HashMap();
			arguments.put("ROOMDEF", defn);

			// pass a room password on to the create-requested event
			Set<AttributeDef> attributeDefs = defn.getAttributes();
			// A room password is copied into the event arguments under PASSWORD so listeners of
			// ROOM_CREATE_REQUESTED can inspect it. If several _PASSWORD entries exist, the last
			// one iterated wins.
			for (AttributeDef attributeDef : attributeDefs) {
				if (attributeDef.getName().equals("_PASSWORD")) {
					arguments.put("PASSWORD", attributeDef.getValue());
				}
			}

			ServerEvent createRequestedEvent = EventFactory.createServerEvent((Room)null, (Client) null, arguments);
			// Listeners run while the rooms lock is held. If one cancels the event, creation stops
			// before any room object is built or module loaded, so there is nothing to clean up.
			dispatchEvent("ROOM_CREATE_REQUESTED", createRequestedEvent);
			if ( createRequestedEvent.isCanceled() ) {
				throw new CreateRoomException( "Create Request for Room [" + defn.getRoomID() + "] was canceled by an Event Listener." );
			}

			room = new LocalRoom();

			// Load Modules
			ArrayList modules = new ArrayList();
			List moduleList = defn.getRoomModules();
			Iterator itr = moduleList.iterator();
			// Every module in the room definition must load. If the loader returns null for any of
			// them, creation fails before the room is registered.
			while ( itr.hasNext() ) {
				ModuleDef ModuleDefn = (ModuleDef) itr.next();
				Module module = moduleLoader.loadModule( ModuleDefn );
				if ( module != null ) {
					ModuleHolder holder = new ModuleHolder();
					holder.setModule( module );
					holder.setModuleDef( ModuleDefn );
					modules.add( holder );
				} else {
					throw new CreateRoomException( "Could not find a Module class for name [" + ModuleDefn.getSource() + "]" );
				}
			}


			// A supplied ID must pass Util.isValidRoomID. Without one, nextRoomID is called until
			// it yields an ID not in the map, for example "000000042".
			if ( defn.getRoomID() != null && !"".equals( defn.getRoomID() )) {
				if ( !Util.isValidRoomID( defn.getRoomID() ) ) {
					throw new CreateRoomException( "Cannot create room with invalid room ID [" + defn.getRoomID() + "]." );
				}
				room.setQualifiedID( defn.getRoomID() );
			} else {
				String id;
				do {
					id = nextRoomID();
				} while ( rooms.containsKey( id ) );
				room.setQualifiedID( id );
				logger.info( "No ID specified for Room.  Assigned ID [" + id + "]" );
			}
			room.setOwnerID( defn.getOwnerID() );
			room.setMasterNodeID(nodeID);

			// set attributes from defn
			Set<AttributeDef> attrs = defn.getAttributes();
			// Definition attributes are set with an empty scope. An AttributeException is logged
			// and that attribute is skipped, while creation continues.
			for (AttributeDef attr: attrs) {
				try {
					room.setAttribute(attr.getName(), attr.getValue(), "", attr.getFlags());
				} catch (AttributeException e) {
					logger.warn(e.getMessage(), e);
				}
			}

			// The cluster role depends on the _CLUSTER_TYPE attribute set above. With
			// MASTER-SLAVE, the room is MASTER when nodeID is this node and SLAVE otherwise; for
			// example, creating on node "n2" from node "n1" gives SLAVE. Any other value gives
			// NONE.
			if("MASTER-SLAVE".equals(room.getAttributeValue("_CLUSTER_TYPE"))) {
				if(nodeID.equals(clusterManager.getNodeID()))
					room.setClusterRole(ClusterRole.MASTER);
				else
					room.setClusterRole(ClusterRole.SLAVE);				
			} else {
				room.setClusterRole(ClusterRole.NONE);
			}

			// add Room to register
			rooms.put( room.getQualifiedID(), room );

			// Initialize Room
			if ( ! room.init( new BasicRoomDefContext(defn ) )) {
				// The room is put in the map before init runs. If init fails, it is removed again
				// so the ID is free, and creation fails.
				rooms.remove( room.getQualifiedID() );
				throw new CreateRoomException( "Room [" + room.getQualifiedID() + "] failed to initialize.  Room will not be created." );
			}

			// Set Modules
			Module[] mods = new Module[ modules.size() ];
			// Modules are initialized in definition order, and mods keeps that order.
			// allModulesInitOk records an init that returns false without stopping the loop.
			int i = 0; boolean allModulesInitOk = true;
			Iterator mItr = modules.iterator();
			while ( mItr.hasNext() ) {
				ModuleHolder holder = (ModuleHolder) mItr.next();
				// Script modules get their source file as the "_script_file" attribute
				ModuleDef mDef = holder.getModuleDef();
				// Script modules get their source as the _script_file attribute. This adds to the
				// ModuleDef object itself, so the attribute stays on that definition after this
				// call.
				if ( "script".equals( holder.getModuleDef().getType() ) )
					mDef.addAttribute( "_script_file", mDef.getSource() );
				
				ModuleContextImpl modCtx = new ModuleContextImpl();
				modCtx.setRoom( room );
				modCtx.setAttributes( mDef.getAttributes() );
				Module currentModule = holder.getModule();
				// Configured attributes are injected into the module's fields before init. If that
				// fails, the room is unregistered and creation fails.
				if ( ! applyModuleAttributes(currentModule, modCtx) ) {
					logger.error( "Atributes for room module could not be set properly. Room will not be created." );
					rooms.remove( room.getQualifiedID() );
					throw new CreateRoomException( "Exception while setting attributes in module ["+currentModule.getClass()+"].");
				}
				
				try {
					// Listeners are registered only after init returns true. The annotated methods
					// are found among the module class's own declared methods, so annotated
					// methods inherited from a superclass are not picked up.
					if ( currentModule.init( modCtx )) {
						Method [] methods = currentModule.getClass().getDeclaredMethods();
						addServerListeners(currentModule, methods);
						addUPCListeners(currentModule, methods);
						addRoomListeners(currentModule, methods, room);
					} else {
						// A false init does not end the loop: the remaining modules are still
						// initialized, and the room is removed after the loop ends.
						allModulesInitOk = false;
					}
				} catch(Exception e) {
					// An exception thrown from a module's init unregisters the room and is wrapped
					// as the cause of the CreateRoomException.
					rooms.remove( room.getQualifiedID() );
					throw new CreateRoomException( "Room ["+room.getQualifiedID()+"] had an uncaught exception in module ["+currentModule.getClass()+"] during initialization.", e);
				}
				mods[ i++ ] = currentModule;
			}
			// Modules are attached before the all-modules check and before start.
			room.setModules( mods );

			if ( ! allModulesInitOk ) {
				rooms.remove( room.getQualifiedID() );
				throw new CreateRoomException( "A module in room ["+room.getQualifiedID()+"] failed to initialize. Room will be shutdown." );
			}

			// The room starts while the lock is still held, so when other threads next see the
			// map, this room is fully started.
			room.start();
		}
		lifetimeRoomCount++;
		logger.info( "Room [" + room.getQualifiedID() + "] initialized and started." );
		// Watchers
		String qualifier = Util.getQualiferFromFQName( room.getQualifiedID() );
		Set qualifierWatchers = (Set) roomWatchers.get( qualifier );

		if(qualifierWatchers != null ) {
			UPCMessage message = new UPCMessage(UPCMethod.S2C_ROOM_ADDED.id);
			message.addArg(room.getQualifiedID(), true);
			synchronized(roomWatchers) {
				for (Iterator i = qualifierWatchers.iterator(); i.hasNext(); ) {
					LocalClient watcher = (LocalClient) i.next();				
					watcher.send( message );
				}
			}
		}

		Set globalWatchers = (Set) roomWatchers.get("*.*");
		if( globalWatchers != null) {
			UPCMessage message = new UPCMessage(UPCMethod.S2C_ROOM_ADDED.id);
			message.addArg(room.getQualifiedID(), true);
			synchronized(roomWatchers) {
				for (Iterator i = globalWatchers.iterator(); i.hasNext(); ) {
					LocalClient watcher = (LocalClient) i.next();
					watcher.send( message );
				}
			}
		}
		// Events
		dispatchEvent("ROOM_CREATED", EventFactory.createServerEvent( room, null ) );
		
		// Only MASTER rooms broadcast REMOTE_ROOM_CREATED, carrying the definition under ROOMDEF
		// to every node. SLAVE and NONE rooms stay local.
		if(room.getClusterRole() == ClusterRole.MASTER) {
			Map arguments = new HashMap();
			arguments.put("ROOMDEF", defn);
			dispatchRemoteEvent("REMOTE_ROOM_CREATED", EventFactory.createRemoteServerEvent(clusterManager.getNodeID(), room.getQualifiedID(), arguments));
		}
		return room;
	}

	/**
	 * Takes effect on the next createClient call. Clients already connected are not affected.
	 */
	protected void setMaxClients( int max ) {
		maxClients = max;
	}
	
	/**
	 * For an address that is not banned, a CONNECTION event is fired, and a listener's cancel
	 * refuses the connection without a reason unless it was already refused. For a banned address,
	 * the ban is reported to security. A duration of Integer.MAX_VALUE counts as permanent,
	 * anything else as temporary.
	 */
	public boolean acceptConnection(AbstractConnection connection) {
		if(!securityManager.isBanned(connection.getAddress())) { 
			ConnectionEvent event = EventFactory.createConnectionEvent(connection, connection.getAddress());
			dispatchEvent( "CONNECTION" , event);
			if(event.isCanceled() && !connection.isRefused())
				connection.refuse(null, null);
		} else {
			securityManager.notifyBannedConnection(connection.getAddress());
			BannedDetails details = securityManager.getBannedDetails(connection.getAddress());
			String bannedState = details.getDuration() == Integer.MAX_VALUE ? "permanently_banned" : "temporarily_banned";
			// A reason is sent only if security lists this ban state as a refusal recipient. The
			// details are "bannedAt|duration|reason"; without that listing the refusal is silent.
			if(securityManager.getConnectRefusalRecipients().contains(bannedState)) {
				connection.refuse("BANNED",  details.getBannedAt() + "|" + details.getDuration() + "|" + details.getReason());
			}
			else {
				connection.refuse(null, null);
			}
		}
		// Every refusal, from a ban or from a canceled event, produces a CONNECTION_REFUSED event.
		if(connection.isRefused())
			dispatchEvent("CONNECTION_REFUSED", EventFactory.createConnectionEvent(connection, connection.getAddress()));
		
		// Returns false only when the connection was refused with no reason. It returns true when
		// the connection was accepted, and also when it was refused with a reason such as BANNED.
		return !connection.isRefused() || connection.getRefusalReason()!=null;
	}
	
	public void onConnectionClosed(Connection connection) {		
		// Fires CONNECTION_CLOSED with the connection and its address. This class keeps no other
		// state about closed connections.
		dispatchEvent("CONNECTION_CLOSED", EventFactory.createConnectionEvent(connection, connection.getAddress()));
	}
	
	/**
	 * At or above maxClients, the connection is refused and null is returned. Otherwise a client
	 * is built, given a sequential ID, a session ID and the gateway, initialized, added to the
	 * session registry and started. It is put in the clients map later, by onClientAdded, not
	 * here.
	 */
	public LocalClient createClient( AbstractConnection conn ) {
		LocalClient client = null;
		synchronized ( clients ) {
			if ( clients.size() >= maxClients ) {
				conn.refuse( null, null );
			} else {
				DefaultClientContext cctx = new DefaultClientContext();
				try {
					client = new LocalClient();
					client.setClientIO(conn.createClient() );
					client.setConnection(conn);
					// Init Client
					cctx.setClientID( String.valueOf( clientIdSequence++ ) );
					cctx.setAddress( conn.getAddress() );
					
					// The session ID is the decimal hash code of the address followed by a random
					// UUID, so the same address gets a different session ID on each connection.
					String sessionId = conn.getAddress().hashCode()+UUID.randomUUID().toString();					
						
					cctx.setSessionID( sessionId );
					cctx.setGateway( conn.getGateway() );
					// An init failure becomes an exception and goes through the same catch path as
					// any other setup error. That path logs it and shuts down the partly built
					// client.
					if ( !client.init( cctx ) )
						throw new Exception( "Client IO could not be initialized." );
					
					// The session is registered before start, so it can be found by its session ID
					// from the moment the client starts.
					clientRegistry.addSession(cctx.getSessionID(), client);
					client.start();
					
					if ( logger.isInfoEnabled() )
						logger.info( "Client [" + client.getClientID() + "] connected to the server with address [" + client.getAddress() + "]");
				} catch ( Exception e) {
					logger.error( "Error setting up client [" + conn.getAddress() + "].  Client being removed.", e);
					if(client != null)
						client.shutdown();
				}
			}
		}
		
		return client;
	} // end createClient
	
	@Override
	public int getLifetimeNumRooms() { return lifetimeRoomCount; }
	/**
	 * Counts room creations that reached ROOM_CREATED. It is never decreased, so it differs from
	 * getNumRooms.
	 */
	private int lifetimeRoomCount = 0;
	private int roomIdSequence = 1;

	/**
	 * Produces a nine-digit zero-padded ID from the sequence, then advances it. Past 999999999 the
	 * sequence wraps to 1. For example, 42 gives "000000042". createRoomOnNode calls it under the
	 * rooms lock and skips IDs already in use.
	 */
	private String nextRoomID() {
		String intID = String.valueOf( roomIdSequence );
		roomIdSequence++;
		if ( roomIdSequence > 999999999 )
			roomIdSequence = 1;
		StringBuilder id = new StringBuilder();
		id.append( intID );
		while ( id.length() < 9 )
			id.insert( 0, '0' );

		return id.toString();
	}

	
	@Override
	public Module getModule(String moduleID) throws ModuleNotFoundException {
		// Lookup without the serverModules lock. An unknown ID throws ModuleNotFoundException
		// instead of returning null.
		Module current = (Module) serverModules.get( moduleID );
		if(current == null)
			throw new ModuleNotFoundException(moduleID);
		return current;
	}
	
	/**
	 * Shallow copy taken under the lock. The module objects are shared with the live map.
	 */
	public Map getModulesCopy() {
		synchronized(serverModules) {
			return (Map) serverModules.clone();
		}
	}
	
	@Override
	public void shutdownModule(String moduleID) throws ModuleNotFoundException {
		Module modToShutdown = (Module) serverModules.get( moduleID );
		if(modToShutdown == null)
			throw new ModuleNotFoundException(moduleID);

		modToShutdown.shutdown();
		Method [] methods = modToShutdown.getClass().getDeclaredMethods();
		for (int m = 0; m < methods.length; m++) {
			Method current = methods[ m ];
			if ( current.isAnnotationPresent( ServerEventListener.class ) ) {
				removeEventListener(
						current.getAnnotation( ServerEventListener.class ).value(),
						modToShutdown,
						current.getName() );
			}
			if ( current.isAnnotationPresent( UPCEventListener.class ) ) {
				messageManager.removeEventListener(
						current.getAnnotation( UPCEventListener.class ).value(),
						modToShutdown,
						current.getName() );
			}
		}
		synchronized(serverModules) {
			serverModules.remove(moduleID);
		}
		logger.warn("Module ["+moduleID+"] removed from the server.");
	}
	
	@Override
	public Module createModule(ModuleDef modDef) throws ModuleAlreadyExistsException, CreateModuleException {		
		if(modDef == null)
			throw new CreateModuleException("Cannot create Module with 'null' ModuleDef.");

		Module newModule = null;
		synchronized(serverModules)
		{
			if(modDef.getID() == null || modDef.getID().trim().length() == 0)
				modDef.setID(nextModuleID());
			if(serverModules.containsKey(modDef.getID()))
				throw new ModuleAlreadyExistsException(modDef.getID());
			newModule = moduleLoader.loadModule( modDef );
			if ( newModule != null ) {
				ModuleContextImpl modCtx = new ModuleContextImpl();
				if ( "script".equals( modDef.getType() ) )
					modDef.addAttribute( "_script_file", modDef.getSource() );
				modCtx.setAttributes( modDef.getAttributes() );
				
				if ( ! applyModuleAttributes( newModule, modCtx ) ) {
					logger.error( "Atributes for module ["+modDef.getID()+"] could not be set properly. Module will not be created." );
					throw new CreateModuleException( "Exception while setting attributes." );
				}
				
				try {
					if ( newModule.init( modCtx )) {
						Method [] methods = newModule.getClass().getDeclaredMethods();
						addServerListeners(newModule, methods);
						addUPCListeners(newModule, methods);
						serverModules.put(modDef.getID(), newModule);
						logger.warn("Server module ["+modDef.getID()+"] loaded.");
					} else {
						logger.warn("The server module ["+modDef.getID()+"] failed on initialiation.");
						throw new CreateModuleException( "Failed initialization." );
					}
				}	catch(CreateModuleException cex) {
					throw cex;
				} catch(Exception e) {
					throw new CreateModuleException("Uncaught Exception while creating module.", e);
				}
			} else {
				logger.warn("Could not load the server module for code ["+modDef.getSource()+"]");
			}
		}

		return newModule;
	}
	
	/**
	 * The annotation value is the server event name. The module is registered on this server as
	 * the listener, with the method name as the callback.
	 */
	private void addServerListeners(Module module, Method [] methods) {
		for (int m = 0; m < methods.length; m++) {
			Method method = methods[ m ];
			if ( method.isAnnotationPresent( ServerEventListener.class ) ) {
				ServerEventListener eventDecl = method.getAnnotation( ServerEventListener.class );
				addEventListener(eventDecl.value(), module, method.getName());
			}
		}
	}
	
	/**
	 * Registers the UPC listeners with the message manager instead of this server, so
	 * shutdownModule removes them there.
	 */
	private void addUPCListeners(Module module, Method [] methods) {
		for (int m = 0; m < methods.length; m++) {
			Method method = methods[ m ];
			if ( method.isAnnotationPresent( UPCEventListener.class ) ) {
				UPCEventListener listenerDecl = method.getAnnotation( UPCEventListener.class );
				messageManager.addEventListener(listenerDecl.value(), module, method.getName());
			}
		}
	}
	
	/**
	 * Registers room listeners on the given room. Methods marked with the local or the remote
	 * annotation are added to the matching listener list, and a method with both annotations is
	 * added to both.
	 */
	private void addRoomListeners(Module module, Method [] methods, Room room) {
		for (int m = 0; m < methods.length; m++) {
			Method method = methods[ m ];
			if ( method.isAnnotationPresent( RoomEventListener.class ) ) {
				room.addEventListener(
						method.getAnnotation( RoomEventListener.class ).value(),
						module,
						method.getName() );
			}
			if ( method.isAnnotationPresent( RemoteRoomEventListener.class ) ) {
				RemoteRoomEventListener eventDecl = method.getAnnotation( RemoteRoomEventListener.class );
				room.addRemoteEventListener(eventDecl.value(), module, method.getName());
			}
		}
	}
	
	private boolean applyModuleAttributes(Module currentModule, ModuleContext context) {
		Set missingRequiredAttributes = new HashSet();
		Field [] modFields = currentModule.getClass().getDeclaredFields();
		for (int f = 0; f < modFields.length; f++) {
			Field current = modFields[ f ];
			if(current.isAnnotationPresent(RequiredAttribute.class)) {
				missingRequiredAttributes.add(current.getName());
			}
		}
		Map modAttributes = context.getAttributes();
		Iterator itr = modAttributes.keySet().iterator();
		while(itr.hasNext()) {
			String attribName = (String)itr.next();
			try {
				Field modField = currentModule.getClass().getDeclaredField(attribName);
				modField.setAccessible(true);
				Class modFieldType = modField.getType();
				String fieldTypeName = modFieldType.getName();
				// Values are cast to String before parsing, so for any non-String field the
				// attribute value must be a String.
				if(modFieldType == String.class)
					modField.set(currentModule, modAttributes.get(attribName));
				else if(modFieldType == Boolean.class || "boolean".equals(fieldTypeName))
					modField.setBoolean(currentModule, Boolean.parseBoolean((String)modAttributes.get(attribName)));
				else if(modFieldType == Integer.class || "int".equals(fieldTypeName))
					modField.setInt(currentModule, Integer.parseInt((String)modAttributes.get(attribName)));
				else if(modFieldType == Long.class || "long".equals(fieldTypeName))
					modField.setLong(currentModule, Long.parseLong((String)modAttributes.get(attribName)));
				else if(modFieldType == Double.class || "double".equals(fieldTypeName))
					modField.setDouble(currentModule, Double.parseDouble((String)modAttributes.get(attribName)));
				else if(modFieldType == Float.class || "float".equals(fieldTypeName))
					modField.setFloat(currentModule, Float.parseFloat((String)modAttributes.get(attribName)));
				else if(modFieldType == Short.class || "short".equals(fieldTypeName))
					modField.setShort(currentModule, Short.parseShort((String)modAttributes.get(attribName)));
				else
					continue;
				missingRequiredAttributes.remove(attribName);
			} catch(NumberFormatException nfe) {
				logger.error("Module ["+currentModule.getClass().getName()+"] could not set field ["+attribName+"] because it was not a compatible number.", nfe);
				return false;
			} catch (SecurityException e) {
				logger.info("Module ["+currentModule.getClass().getName()+"] could not set field ["+attribName+"].", e);
			} catch (NoSuchFieldException e) {
				logger.info("Module ["+currentModule.getClass().getName()+"] could not find field ["+attribName+"] for autoset. Assuming it will be handled manually in module code.");					
			} catch (IllegalArgumentException e) {
				logger.info("Module ["+currentModule.getClass().getName()+"] could not set field ["+attribName+"].", e);
			} catch (IllegalAccessException e) {
				logger.error("Module ["+currentModule.getClass().getName()+"] could not set field ["+attribName+"] because it was not a compatible number.", e);
			}
		}
		// Returns false, after logging the missing names joined with commas, if any required field
		// was never set. Callers then fail module or room creation.
		if(!missingRequiredAttributes.isEmpty()) {
			logger.error("UnionModule ["+currentModule.getClass().getName()+"] requires the following attributes to be set correctly ["+PipeUtil.joinSet(missingRequiredAttributes, ",")+"].");
			return false;
		}

		return true;
	}

	private int moduleIdSequence = 1;
	/**
	 * Same nine-digit zero-padded format and wraparound as nextRoomID, but it loops here until the
	 * ID is not in serverModules. createModule calls it while holding that map's lock.
	 */
	private String nextModuleID() {
		String intID;
		StringBuilder id = null;
		do  {
			intID = String.valueOf( moduleIdSequence );
			moduleIdSequence++;
			if ( moduleIdSequence > 999999999 )
				moduleIdSequence = 1;
			id = new StringBuilder();
			id.append( intID );
			while ( id.length() < 9 )
				id.insert( 0, '0' );
		} while(serverModules.containsKey(id.toString()));
		return id.toString();
	}
	
	/**
	 * Once Union is shut down, the map and events are skipped. Otherwise the room is removed,
	 * ROOM_REMOVED fires, and a MASTER room also broadcasts REMOTE_ROOM_REMOVED. The watcher
	 * notices further down are sent whether or not the room was in the map.
	 */
	public void despawnRoom(String roomID) {
		try {
			if(!Union.getInstance().m_isShutdown) {
				synchronized(rooms) {
					LocalRoom room = (LocalRoom)rooms.remove(roomID);
					if(room != null) {
						dispatchEvent( "ROOM_REMOVED", EventFactory.createServerEvent(room, null) );
						if(room.getClusterRole() == ClusterRole.MASTER) {
							dispatchRemoteEvent("REMOTE_ROOM_REMOVED", EventFactory.createRemoteServerEvent(clusterManager.getNodeID(), room.getQualifiedID()));
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Logs only the room ID, without the exception, and carries on to notify watchers.
			logger.error("Could not despawn Room with ID: " + roomID);
		}

		// The room's qualifier selects the watcher set, as in createRoomOnNode, and global "*.*"
		// watchers are notified as well.
		String qualifier = Util.getQualiferFromFQName(roomID);
		Set qualifierWatchers = (Set) roomWatchers.get(qualifier);
		if(qualifierWatchers != null) {
			UPCMessage message = new UPCMessage(UPCMethod.S2C_ROOM_REMOVED.id);
			message.addArg(roomID, true);
			synchronized(roomWatchers) {
				for (Iterator i = qualifierWatchers.iterator(); i.hasNext(); ) {
					LocalClient client = (LocalClient) i.next();
					client.send(message);
				}
			}
		}
		Set superWatchers = (Set) roomWatchers.get("*.*");
		if( superWatchers != null) {
			UPCMessage message = new UPCMessage(UPCMethod.S2C_ROOM_REMOVED.id);
			message.addArg(roomID, true);
			synchronized(roomWatchers) {
				for (Iterator i = superWatchers.iterator(); i.hasNext(); ) {
					LocalClient client = (LocalClient) i.next();
					client.send(message);
				}
			}
		}
	}
	
	@Override
	public String shutdownRoom(String roomID, String password) throws RoomNotFoundException {
		LocalRoom room = getLocalRoom(roomID);
		Request currentRequest = getCurrentRequest();
		// With no current request on this thread, for example a call from a module outside request
		// handling, the password rules apply.
		if(currentRequest != null && ((LocalClient)currentRequest.getClient()).isAdmin()) {
			getLocalRoom(roomID).shutdown();
		}
		else {
			Attribute attrib = room.getAttribute("_PASSWORD");
			if(attrib != null && !"".equals(attrib.nullSafeGetValue())) {
				if(password == null || "".equals(password))
					return "AUTHORIZATION_REQUIRED";
				else if (!attrib.nullSafeGetValue().equals(password)) {
					return "AUTHORIZATION_FAILED";
				}
				else {
					getLocalRoom(roomID).shutdown();
				}
			}
			else {
				getLocalRoom(roomID).shutdown();
			}
		}
		return "SUCCESS";
	}

	@Override
	public void shutdownServer() {
		// Only requests the shutdown through ShutdownHelper. The teardown itself happens in
		// onShutdown.
		ShutdownHelper.requestShutdown();
	}

	public ModuleLoader getModuleLoader() {
		return moduleLoader;
	}
	
	public ServerInitContext getServerContext() {
		return serverContext;
	}

	// Messages
	// --------------------------------------------------------------------------------
	public void broadcast( UPCMessage message ) {
		// A null filter sends the message to every client.
		broadcastFiltered(message, null);
	}
	
	public void broadcastFiltered( UPCMessage message, Filter filter ) {
		// Sending happens under the clients lock, so clients cannot be added or removed from the
		// map while a broadcast is in progress.
		synchronized ( clients ) {
			Iterator itr = clients.values().iterator();
			while ( itr.hasNext() ) {
				LocalClient client = (LocalClient) itr.next();			
				client.sendFiltered( message, filter );
			}
		}
	}
	
	public void broadcastExcept(Client exceptClient, UPCMessage message ) {
		broadcastExceptFiltered(exceptClient, message, null);
	}
	
	public void broadcastExceptFiltered(Client exceptClient, UPCMessage message, Filter filter ) {
		synchronized ( clients ) {
			Iterator itr = clients.values().iterator();
			while ( itr.hasNext() ) {
				LocalClient client = (LocalClient) itr.next();
				// exceptClient must not be null, since equals is called on it for every client.
				if(!exceptClient.equals(client))
					client.sendFiltered( message, filter );
			}
		}
	}
	
	@Override
	public void sendMessage(String messageID, String... args) {
		// Argument layout is messageID, "0", two empty strings, then each caller argument added
		// with the true flag. The filtered overload below builds the same layout.
		UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
		message.addArg(messageID);
		message.addArg("0");
		message.addArg("");
		message.addArg("");
		for(int a=0; a<args.length; a++)
			message.addArg(args[a], true);
		
		synchronized ( clients )
		{
			Iterator itr = clients.values().iterator();
			while ( itr.hasNext() ) {
				LocalClient client = (LocalClient) itr.next();
				client.sendFiltered( message, null );
			}
		}
	}
	
	@Override
	public void sendMessage(Filter filter, String messageID, String... args) {
		// Same as the unfiltered overload, except each client applies the filter when sending.
		UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
		message.addArg(messageID);
		message.addArg("0");
		message.addArg("");
		message.addArg("");
		for(int a=0; a<args.length; a++)
			message.addArg(args[a], true);
		
		synchronized ( clients )
		{
			Iterator itr = clients.values().iterator();
			while ( itr.hasNext() )
			{
				LocalClient client = (LocalClient) itr.next();
				client.sendFiltered( message, filter );
			}
		}
	}
	
	// Gateways
	// --------------------------------------------------------------------------------
	public Gateway createGateway(GatewayDef gatewayConfig) throws GatewayAlreadyExistsException, CreateGatewayException {
		// Runs under the gateways lock. A duplicate ID throws, and the gateway class comes from
		// the factory by type. A gateway whose init fails is not registered. On success it is
		// stored under the ID from its own context's service definition and started.
		if(gatewayConfig == null)
			throw new CreateGatewayException("Cannot create Gateway with 'null' GatewayDef.");
		Gateway newGateway = null;
		synchronized(gateways) {
			if(gateways.containsKey(gatewayConfig.getId()))
				throw new GatewayAlreadyExistsException(gatewayConfig.getId());

			newGateway = GatewayFactory.createGateway(gatewayConfig.getType());
			
			if(newGateway == null) {
				logger.error("GatewayFactory could not create Gateway of type ["+gatewayConfig.getType()+"]");
				throw new CreateGatewayException("Could not create gateway of type ["+gatewayConfig.getType()+"]");
			}

			if ( ! newGateway.init( new BasicServiceDefContext(gatewayConfig ) )) {					
				LogUtil.log(logger, LogUtil.LEVEL_INFO,"Gateway ["+gatewayConfig.getId()+"] failed to initialize and was not added to the Server.", null);
				throw new CreateGatewayException("Failed initialization.");
			}
			else {
				gateways.put(newGateway.getContext().getServiceDef().getId(), newGateway);
				newGateway.start();
				LogUtil.log(logger, LogUtil.LEVEL_INFO, "Gateway ["+gatewayConfig.getId()+"] added to the Server.",null);
			}
		}
		return newGateway;
	}
	
	public void shutdownGateway(String gatewayID) throws GatewayNotFoundException {
		// The lookup runs without the gateways lock. The gateway is shut down before it is
		// removed, so an ID that is not registered throws before anything happens.
		Gateway targetGateway = (Gateway) gateways.get(gatewayID);
		if(targetGateway == null)
			throw new GatewayNotFoundException(gatewayID);
		
		targetGateway.shutdown();

		removeGateway(gatewayID);
	}

	public void removeGateway(String gatewayID) {
		synchronized(gateways) {
			gateways.remove(gatewayID);
		}
	}
	
	/**
	 * Returns the live values view. Iterating it while gateways change can fail, so callers
	 * wanting a stable list should copy it under the gateways lock.
	 */
	public Collection getGateways() {
		return gateways.values();
	}
	
	public Gateway getGateway(String gatewayID) {
		return (Gateway) gateways.get(gatewayID);
	}
	
	public boolean containsGateway(String gatewayID) {
		return gateways.containsKey(gatewayID);
	}

	// Attributes
	// --------------------------------------------------------------------------------
	private AttributeManager attributeManager;

	/**
	 * All server attribute reads and writes go to the AttributeManager created in initServer. It
	 * is set to null in onShutdown.
	 */
	@Override
	public Object getAttributeValue(String attrName) {
		return attributeManager.getAttributeValue(attrName);
	}

	@Override
	public Object getAttributeValue(String attrName, String scope) {
		return attributeManager.getAttributeValue(attrName, scope);
	}
	
	@Override
	public Attribute getAttribute(String attributeName, String scope) {
		return attributeManager.getAttribute(attributeName, scope);
	}
	
	@Override
	public Attribute getAttribute( String attributeName ) {
		return attributeManager.getAttribute(attributeName);
	}
	
	@Override
	public List getAttributes() {
		return attributeManager.getAttributes();
	}

	@Override
	public Map getAttributesByScope() {
		return attributeManager.getAttributesByScope();
	}
	@Override
	public List getAttributes(String scope, int flags) {
		return attributeManager.getAttributes(scope, flags);
	}

	@Override
	public void onChangeAttribute(Attribute attribute) {
		// noop		
	}
	
	@Override
	public void onRemoveAttribute(Attribute attribute) {
		// noop
	}
	
	@Override
	public void removeAttribute(String attributeName) {
		// A failure is logged and not thrown, so callers cannot tell whether the removal
		// succeeded.
		try {
			attributeManager.removeAttribute(attributeName);
		} catch (AttributeException e) {
			logger.error("Cold not remove attribute [" + attributeName + "] in global scope from server.", e);
		}
	}
	
	@Override
	public void removeAttribute(String attributeName, String scopeID) {
		try {
			attributeManager.removeAttribute(attributeName, scopeID);
		} catch (AttributeException e) {
			logger.error("Cold not remove attribute [" + attributeName + "] in scope ["+scopeID+"] from server.", e);
		}
	}
	
	@Override
	public Attribute setAttribute(String name, Object o, String newScope, int newFlags) throws AttributeException {
		return attributeManager.setAttribute(name, o, newScope, newFlags);
	}
	
	/**
	 * Marks the attribute as held by the server before adding it. The following onChangeAttribute
	 * call does nothing in this class.
	 */
	public void addAttribute(DefaultAttribute attribute) {
		try {
			attribute.setHolderType( AttributeHolderType.SERVER );
			attribute.setHolder( this );
			attributeManager.addAttribute(attribute);
			onChangeAttribute(attribute);
		} catch (AttributeException e) {
			logger.error("Error setting attribute.", e);
		}
	}
	
	/**
	 * Installs a new ModuleClassLoader, parented to the loader of Union's class, and gives the
	 * module loader the same one. This is done under the rooms lock, so no room creation, which
	 * loads modules under that lock, runs during the swap.
	 */
	public void reloadModuleContext() {
		synchronized( rooms )
		{
			((ServerContext)serverContext).setClassLoader( new ModuleClassLoader(serverContext, Union.getInstance().getClass().getClassLoader() ) );
			moduleLoader.setClassLoader( serverContext.getClassLoader() );
		}
	}

	@Override
	public boolean isShutdown() { return m_isShutdown; }
	/**
	 * In seconds. -1 means disabled; both values come from initServer. checkClientTimeout and
	 * onStart treat only positive values as active.
	 */
	private int heartbeatTimeout = -1;
	private int inactivityTimeout = -1;
	public int getHeartbeatTimeout() { return heartbeatTimeout; }
	
	@Override
	public boolean containsClient(String clientID) {
		// A client that is still in the map but already shut down counts as absent.
		LocalClient client = (LocalClient) clients.get(clientID);
		return (client == null || client.isShutdown()) ? false : true;
	}
	
	public boolean containsLoggedInAccount(String accountID){		
		// Checks presence in loggedInClients only, without the lock and without checking whether
		// the client is shut down.
		return loggedInClients.containsKey(accountID);
	}
	
	/**
	 * Maps the account to this client, replacing any earlier mapping. Client watchers get
	 * S2C_LOGGED_IN with the client ID and account ID, and then CLIENT_LOGIN fires.
	 */
	public void onClientLogin(String accountID, LocalClient client) {		
		synchronized (loggedInClients) {
			loggedInClients.put(accountID, client);
		}		

		if (!clientWatchers.isEmpty()) {			
			UPCMessage notifyClients = new UPCMessage(UPCMethod.S2C_LOGGED_IN.id);
			notifyClients.addArg(client.getClientID());
			notifyClients.addArg(accountID, true);
			synchronized (clientWatchers) {
				for (Iterator i = clientWatchers.iterator(); i.hasNext();) {
					LocalClient watcher = (LocalClient) i.next();
					watcher.send(notifyClients);
				}
			}
		}
		dispatchEvent("CLIENT_LOGIN", EventFactory.createServerEvent((Room) null, client));
	}

	/**
	 * Counts the client for lifetime totals and puts it in the clients map. The peak is raised
	 * when the current count exceeds it; for example, a peak of 10 with 11 clients now becomes 11.
	 */
	public void onClientAdded(LocalClient client) {
		//lifetime client count
		lifetimeClientCount++;

		//add to clients map
		clients.put(client.getClientID(), client);
		
		//update peak client count
		if(getNumClients() > peakClientCount)
			peakClientCount = getNumClients();

		// Client watchers are told about the new client before CLIENT_ADDED fires.
		if (!clientWatchers.isEmpty()) {
			synchronized (clientWatchers) {
				UPCMessage notifyClients = new UPCMessage(UPCMethod.S2C_CLIENT_ADDED_TO_SERVER.id);
				notifyClients.addArg(client.getClientID());
				Iterator ci = clientWatchers.iterator();
				while (ci.hasNext()) {
					LocalClient watcher = (LocalClient) ci.next();
					watcher.send(notifyClients);
				}
			}
		}
		dispatchEvent("CLIENT_ADDED", EventFactory.createServerEvent( (Room)null, client ));
	}
	
	public void onClientReady(LocalClient client){
		dispatchEvent("CLIENT_READY" , EventFactory.createServerEvent( (Room)null, client ));
	}
	
	/**
	 * A shut-down client is reported as not found even while it is still in the map. findClient
	 * returns such clients.
	 */
	public LocalClient getClientByID(String clientID) throws ClientNotFoundException {
		LocalClient client = (LocalClient) clients.get(clientID);
		if(client != null && !client.isShutdown())
			return client;
		throw new ClientNotFoundException(clientID);
	}
	
	@Override
	public boolean isAccountOnline(String userID) {
		// True when the account ID has an entry in loggedInClients.
		return loggedInClients.containsKey(userID);
	}
	
	/**
	 * Looks up the client by account ID. A shut-down client is reported as not found.
	 */
	public LocalClient getLoggedInClient(String userID) throws ClientNotFoundException {
		LocalClient client = (LocalClient) loggedInClients.get(userID);			
		
		if(client != null && !client.isShutdown())
			return client;
		throw new ClientNotFoundException(userID);
	}
	
	/**
	 * Unlike getClientByID, this returns a client that is shut down but not yet removed.
	 */
	public LocalClient findClient(String clientID) throws ClientNotFoundException {
		LocalClient client = (LocalClient) clients.get(clientID);
		if(client != null)
			return client;
		throw new ClientNotFoundException(clientID);
	}
	
	/**
	 * Removes the client from the clients map, the session registry and both watcher sets. Because
	 * it is removed from the watcher sets first, the client gets no notice about its own removal.
	 * The remaining client watchers are then told, and CLIENT_REMOVED fires. loggedInClients is
	 * changed only by onClientLogoff.
	 */
	public void onClientRemoved(LocalClient client) {
		// Nothing to do once the server is shut down
		if ( m_isShutdown ) return;
		
		synchronized ( clients ) {
			clients.remove( client.getClientID() );
		}
		
		// cleanup the registry
		Union.getInstance().getSessionManager().removeSession(client.getSessionId());

		// Clean up any watchers for this client
		synchronized(clientWatchers) {
			clientWatchers.remove(client);
		}

		synchronized(accountWatchers) {
			accountWatchers.remove(client);
		}
		
		if (!clientWatchers.isEmpty()) {
			UPCMessage notifyClients = new UPCMessage(UPCMethod.S2C_CLIENT_REMOVED_FROM_SERVER.id);
			notifyClients.addArg(client.getClientID());
			synchronized (clientWatchers) {
				Iterator ci = clientWatchers.iterator();
				while (ci.hasNext()) {
					LocalClient watcher = (LocalClient) ci.next();
					watcher.send(notifyClients);
				} // end while clientWatchers iterator
			} // end sync clientWatchers
		}
		dispatchEvent("CLIENT_REMOVED", EventFactory.createServerEvent( (Room)null, client ));
	}
	
	/**
	 * The logged-out message is built by the caller and forwarded to each client watcher
	 * unchanged. The account's mapping is removed first.
	 */
	public void onClientLogoff(Client client, String accountID, UPCMessage clientLoggedOutMessage) {
		synchronized(loggedInClients) {
			loggedInClients.remove(accountID);
		}
		
		if (!clientWatchers.isEmpty()) {
			synchronized (clientWatchers) {
				Iterator ci = clientWatchers.iterator();
				while (ci.hasNext()) {
					LocalClient watcher = (LocalClient) ci.next();
					watcher.send(clientLoggedOutMessage);
				}
			}
		}
		dispatchEvent("CLIENT_LOGOFF", EventFactory.createServerEvent((Room)null, client));
	}
	
	@Override
	public final int getNumClients() { return clients.size(); }
	
	@Override
	public int getNumClientsUnique(String qualifier) {
		List roomList = null;
		if ( "*".equals( qualifier ) )
			roomList = getRooms("");
		else
			roomList = getRooms( Util.getQualiferFromFQName( qualifier ) );
		Set clients = new HashSet();
		Iterator itr = roomList.iterator();
		while ( itr.hasNext() ) {
			Room room = (Room) itr.next();
			clients.addAll( room.getClients() );
		}
		
		return clients.size();
	}
	
	@Override
	public int getNumClientsTotal(String qualifier) {
		// Sums each room's client count using the same room selection as getNumClientsUnique, so a
		// client in several rooms is counted once per room.
		int clientCount = 0;
		List roomList = null;
		if ( "*".equals( qualifier ) )
			roomList = getRooms( "" );
		else
			roomList = getRooms( Util.getQualiferFromFQName( qualifier ) );
		Iterator itr = roomList.iterator();
		while ( itr.hasNext() ) {
			Room room = (Room) itr.next();
			clientCount += room.getNumClients();
		}
		
		return clientCount;
	}
	
	private int lifetimeClientCount = 0;	
	@Override
	public int getLifetimeNumClients() { return lifetimeClientCount; }
	
	private int peakClientCount = 0;
	public int getPeakClients() { return peakClientCount; }
	
	/**
	 * Next client ID. It is read and incremented only in createClient, under the clients lock.
	 */
	private int clientIdSequence = 1;

	@Override
	public Set getClients() {
		HashSet clientSet = new HashSet();
		synchronized(clients) {
			Iterator itr = clients.values().iterator();
			while(itr.hasNext()) {
				clientSet.add(itr.next());
			}
		}
		return clientSet;
	}
	
	@Override
	public long getStartTime() { return Union.getInstance().getStartTime(); }
	@Override
	public String getVersion() { return Union.getInstance().getVersion();}

	/**
	 * An inheritable thread-local, so threads started from a request thread see that request.
	 * shutdownRoom reads it to check for an admin.
	 */
	private InheritableThreadLocal currentRequest;	
	@Override
	public Request getCurrentRequest() { return (Request) currentRequest.get(); }
	public void setCurrentRequest(Request request) { currentRequest.set(request); }

	// Inactivity Timeouts
	// --------------------------------------------------------------------------------
	public void checkClientTimeout()
	{
		// Build a list of clients to shutdown, then shutdown
		// them outside the lock on the global client object list
		ArrayList clientsToShutdown = new ArrayList();

		// Clients are collected under the lock and shut down after it. Timeouts are converted to
		// milliseconds; for example, 30 seconds becomes 30000 ms, while -1 becomes -1000 and fails
		// the positive check, which disables that check.
		synchronized ( clients ) {
		// Server configuration uses seconds
		long heartTimeout = heartbeatTimeout * 1000L;		
		long inactiveTimeout = inactivityTimeout * 1000L;

		long currentTime = System.currentTimeMillis();

		Iterator itr = clients.values().iterator();
		while ( itr.hasNext() ) {
				LocalClient currentClient  = (LocalClient) itr.next();
				long lastHeartbeat = currentClient.getLastHeartbeatActive();
				long lastInactive = currentClient.getLastActiveTime();
				
			// The heartbeat check is tried first and the inactivity check only if it fails. Either
			// one also requires the connection to report not ready before the client is selected.
			if ( heartTimeout > 0 && (currentTime - lastHeartbeat) > heartTimeout && !currentClient.getConnection().isReady() ) {
					logger.info( "Client ["+currentClient.getClientID()+"] did not send any communication for [" + this.heartbeatTimeout + "] seconds and will be shutdown.");
					clientsToShutdown.add(currentClient);
				} else if ( inactiveTimeout > 0 && (currentTime - lastInactive) > inactiveTimeout && !currentClient.getConnection().isReady() ) {
					logger.info( "Client [" + currentClient.getClientID()
							+ "] did not send any communication (heartbeat and pings excluded) for ["
							+ this.inactivityTimeout + "] seconds and will be shutdown." );
					clientsToShutdown.add(currentClient);
			} // end else inactivity check
			} // end while
		} // end synchronized on global client list

		// Shutdown outside the lock, last collected first
		int remaining = clientsToShutdown.size();
		while ( remaining > 0 ) {
			remaining--;
			((LocalClient) clientsToShutdown.get( remaining )).shutdown( false );
		}
	}

	// Account information passthru
	// --------------------------------------------------------------------------------
	@Override
	public boolean containsAccount( String accountID )
	{
		try
		{
			// A datasource error is logged and reported as false, the same answer as an account
			// that does not exist.
			return persistenceManager.containsAccount( accountID );
		}
		catch (DatasourceException ex)
		{
			logger.error( "Could not determine if datasource contains account [" + accountID + "].", ex );
		}
		return false;
	}

	/**
	 * Fires ACCOUNT_CREATE_REQUESTED with USERID and PASSWORD. A cancel returns "ERROR" without
	 * calling persistence. Any result other than SUCCESS from persistence is returned as it is.
	 */
	@Override
	public String createAccount( String userID, String password )
	{
		// send the event
		Map arguments = new HashMap();
		arguments.put("USERID", userID);
		arguments.put("PASSWORD", password);
		ServerEvent createRequestedEvent = EventFactory.createServerEvent((Room)null, (Client) null, arguments);
		dispatchEvent("ACCOUNT_CREATE_REQUESTED", createRequestedEvent);
		if(createRequestedEvent.isCanceled()) {
			logger.info("Request to create account [" + userID + "] was cancelled by event handler.");
			return "ERROR";
		}
		String accountCreationResult = null;
		try
		{
			accountCreationResult = persistenceManager.createAccount( userID, password );
		} catch ( DatasourceException ex )
		{
			logger.error( "Could not create account [" + userID + "].", ex );
			accountCreationResult = "ERROR";
		}
		if ( "SUCCESS".equals( accountCreationResult ) ) {
			// On SUCCESS, account watchers get S2C_ACCOUNT_ADDED. ACCOUNT_CREATED is then
			// dispatched with the same event object used for the request, so it carries the same
			// arguments.
			if(!accountWatchers.isEmpty()) {
				synchronized(accountWatchers)
				{
					UPCMessage message = new UPCMessage(UPCMethod.S2C_ACCOUNT_ADDED.id);
					message.addArg(userID, true);
	
					Iterator itr = accountWatchers.iterator();
					while (itr.hasNext())
					{
						LocalClient currentClient = (LocalClient) itr.next();
						currentClient.send(message);
					}
				}
			}
			dispatchEvent("ACCOUNT_CREATED", createRequestedEvent);
		}
		return accountCreationResult;
	}

	@Override
	public Account getAccount( String accountID ) throws AccountNotFoundException
	{
		Account account = null;
		try
		{
			// Both a datasource error and a missing account end in AccountNotFoundException, so
			// callers cannot tell them apart.
			account = persistenceManager.getAccount( accountID );
		} catch (DatasourceException ex)
		{
			logger.error( "Could not get account [" + accountID + "].", ex );
		}
		if ( account == null )
			throw new AccountNotFoundException( accountID );
		return account;
	}

	@Override
	public String removeAccount( String accountID, String password )
	{
		// The whole removal, including the watcher notices and the event, runs while
		// loggedInClients is locked. On SUCCESS, watchers get S2C_ACCOUNT_REMOVED and
		// ACCOUNT_REMOVED fires with USERID.
		synchronized( loggedInClients ) {
			String result = null;
			try
			{
				result = persistenceManager.removeAccount( accountID, password );
			} catch ( DatasourceException ex )
			{
				logger.error( "Could not remove account [" + accountID + "].", ex );
				result = "ERROR";
			}
			
			if ("SUCCESS".equals(result)) {
			UPCMessage scrubMsg = new UPCMessage(UPCMethod.S2C_ACCOUNT_REMOVED.id);
			scrubMsg.addArg(accountID, true);
	
				synchronized(accountWatchers) {				
					Iterator itr = accountWatchers.iterator();
					while ( itr.hasNext() )
					{
						LocalClient currentClient = (LocalClient) itr.next();
						currentClient.send(scrubMsg);
					}
				}
				Map arguments = new HashMap();
				arguments.put("USERID", accountID);
				dispatchEvent("ACCOUNT_REMOVED", EventFactory.createServerEvent((Room)null, (Client) null, arguments));
				
			}
			return result;
		}
	}

	@Override
	public void clearAccountCache() {
		// Delegates to persistence. This class keeps no account cache of its own.
		persistenceManager.clearCache();
	}
	
	@Override
	public List getUsers() {
		// Never returns null. A datasource error or a null result gives an empty list.
		List users = null;
		try {
			users = persistenceManager.getAccounts();
		} catch ( DatasourceException ex ) {
			logger.error( "Could not get accounts from persistence.", ex );
		}
		if ( users == null )
			users = new ArrayList();
		
		return users;
	}

	@Override
	public String changeAccountPassword(String userID, String oldPassword, String newPassword)
	{
		String result = null;
		try
		{
			// On SUCCESS, a client logged in with that account gets the prebuilt
			// S2C_ACCOUNT_PASSWORD_CHANGED message, which has no arguments. Any other result is
			// returned unchanged.
			result = persistenceManager.changePassword( userID, oldPassword, newPassword );
			
		} catch ( DatasourceException ex )
		{
			logger.error( "Could not change password for account [" + userID + "].", ex );
			result = "ERROR";
		}
		if ( "SUCCESS".equals( result ) )
		{
			LocalClient loggedInClient = (LocalClient) loggedInClients.get(userID);
			if(loggedInClient != null)
				loggedInClient.send(passwordChangedMessage);
		}
		return result;
	}
	// Subsystems
	// --------------------------------------------------------------------------------
	@Override
	public Security getSecurity() { return securityManager; }

	@Override
	public UPCProcessor getUPCMessageProcessor() { return messageManager; }

	/**
	 * Order matters. The module loader must initialize first, and the collections are created only
	 * after that, so an early false return leaves them null. Persistence, security, cluster and
	 * message processing initialize in turn, and any failure returns false. Server modules are
	 * created before the configured rooms, so their server-event listeners, such as
	 * ROOM_CREATE_REQUESTED handlers, already exist when those rooms are created.
	 */
	public boolean initServer( ServerInitContext ctx ) {
		serverContext = ctx;
		passwordChangedMessage = new UPCMessage(UPCMethod.S2C_ACCOUNT_PASSWORD_CHANGED.id);
		currentRequest = new InheritableThreadLocal();
		attributeManager = new AttributeManager(this);
		moduleLoader = new ModuleLoader();
		gateways = new HashMap();
		
		
		// Initialize Global Module Manager
		if ( ! moduleLoader.init( ctx ) )
			return false;

		rooms = new HashMap();
		clients = new HashMap();
		loggedInClients = new HashMap();
		serverModules = new HashMap();

		roomWatchers = new HashMap(); 		// qualifier, watching clients
		clientWatchers = new HashSet(); 	// client
		accountWatchers = new HashSet();	// client

		// Both timeouts are read from the configuration in seconds and keep -1 as the disabled
		// value used by checkClientTimeout and onStart.
		heartbeatTimeout = ctx.getModuleDef().getClientTimeout();
		inactivityTimeout = ctx.getModuleDef().getClientActivityTimeout();
		
		// Initialize PM
		// --------------------------------------------------------------------------------
		if(ctx.getModuleDef().getPersistence().getDataSources().isEmpty()) {
			// With no data sources configured, a DisabledPersistenceManager is used, and it goes
			// through the same init check.
			persistenceManager = new DisabledPersistenceManager();								
		}
		else {
			persistenceManager = new PersistenceManager();
		}
		if ( ! persistenceManager.init( ctx ) ) {
			logger.fatal("Could not initialize PersistenceManager.");
			return false;
		}
		
		// Initialize Security Manager
		// --------------------------------------------------------------------------------
		securityManager = new BanSecurity();
		if ( ! securityManager.init( ctx ) ) {
			logger.fatal("Could not initialize SecurityManager.");
			return false;	
		}
		
		// Initialize Cluster Manager
		// --------------------------------------------------------------------------------
		clusterManager = new ClusterManager();
		if( ! clusterManager.init( new BasicDefinitionContext(ctx.getModuleDef().getCluster()) ) ) {
			logger.fatal("Could not initialize ClusterManager.");
			return false;
		}
		
		// Initialize Message Manager
		// --------------------------------------------------------------------------------
		messageManager = new UPCRequestProcessor();
		if( ! messageManager.init( ctx ) ) {
			logger.fatal("Could not initialize MessageManager."); 
			return false;
		}
		
		// Set Server Attrs
		// --------------------------------------------------------------------------------
		Set attributes = ctx.getModuleDef().getAttributes();
		Iterator aitr = attributes.iterator();
		while(aitr.hasNext())
		{
			AttributeDef def = (AttributeDef)aitr.next();
			try {
				// Configured server attributes are set with an empty scope. A failure is logged
				// and skipped.
				setAttribute(def.getName(), def.getValue(), "", def.getFlags());
			} catch (AttributeException e) {
				logger.warn(e.getMessage(), e);
			}
		}
		
		// Load Server Modules
		// --------------------------------------------------------------------------------
		List modules = ctx.getModuleDef().getModules();
		aitr = modules.iterator();
		while( aitr.hasNext() ) {
			ModuleDef currentModule = (ModuleDef)aitr.next();
			try {
				// A module that fails to load is logged and startup continues. A gateway failure
				// below instead makes initServer return false.
				createModule( currentModule );
			} catch ( UnionException e ) {
				logger.warn("Could not create module ["+currentModule.getID()+"] defined in startup config.", e);
			}
		}
		
		// Create Gateways
		// --------------------------------------------------------------------------------
		List gatewayList = ctx.getModuleDef().getGateways();
		aitr = gatewayList.iterator();
		while( aitr.hasNext() ) {
			GatewayDef gatewayDefn = (GatewayDef)aitr.next();			
			// A gateway definition needs both an id and a type. One missing either, or repeating
			// an existing id, is logged and skipped.
			if(gatewayDefn.getId() == null) {
				logger.error( "GATEWAY element requires non-null 'id' value. Gateway not created." );
				continue;
			} else if ( gatewayDefn.getType() == null ) {
				logger.error( "GATEWAY [" + gatewayDefn.getId() + "] requires non-null 'type' value. Ignored." );
				continue;
			}
			
			if ( containsGateway( gatewayDefn.getId() ) )	{
				logger.error( "Duplicate Gateway [" + gatewayDefn.getId() + "] ignored." );
				continue;
			}
			try	{
				createGateway( gatewayDefn );
			} catch ( Exception ex ) {
				logger.error( "Error creating gateway [" + gatewayDefn.getId() + "].", ex );
				return false;
			}			
		}
		// Create the built-in "RemoteClient" gateway, which is not part of the configured gateways.
		GatewayDef remoteClientGatewayDef = new GatewayDef();
		remoteClientGatewayDef.setId("RemoteClientGateway");
		remoteClientGatewayDef.setType("RemoteClient");
		remoteClientGatewayDef.setAttributes(new HashMap());
		try {
			// If a configured gateway already uses the ID RemoteClientGateway, createGateway
			// throws here and initServer returns false.
			createGateway(remoteClientGatewayDef);
		} catch ( Exception ex ) {
			logger.error( "Error creating gateway [" + remoteClientGatewayDef.getId() + "].", ex );
			return false;
		}
		// Create Rooms
		// --------------------------------------------------------------------------------
		List roomConfigs = ctx.getModuleDef().getRooms();
		aitr = roomConfigs.iterator();
		while( aitr.hasNext() )	{
			RoomDef roomConfig = (RoomDef)aitr.next();
			try {
				// A room that fails to be created is logged and skipped. Startup still returns
				// true.
				createRoom( roomConfig );
			} catch ( UnionException e ) {
				logger.warn("Could not create room ["+roomConfig.getRoomID()+"] defined in startup config.", e);
			}
		}
		return true;
	}

	private ScheduledTask timeoutTask;
	private ScheduledTask roomCleanupTask;	
	/**
	 * Persistence and security start first, so stored server attributes can be loaded before
	 * message processing, clustering, the periodic tasks, modules and gateways start. The
	 * connection-stats task is scheduled last.
	 */
	@Override
	public void onStart() {		
		// Start PM
		// --------------------------------------------------------------------------------
		persistenceManager.start();
		
		// Start Security Manager
		// --------------------------------------------------------------------------------
		securityManager.start();
		
		try {
			persistenceManager.loadServerAttributes( this );
		} catch ( DatasourceException ex ) {
			logger.error( "Could not load server attributes.", ex );
		}
		
		// Start Message Manager
		// --------------------------------------------------------------------------------
		messageManager.start();
		
		// Start Cluster Manager
		// --------------------------------------------------------------------------------
		clusterManager.start();
		
		// Empty Room Cleanup
		// --------------------------------------------------------------------------------
		// start the monitor to clean up empty rooms
		roomCleanupTask = Union.getInstance().getTaskManager().schedule(
				new EmptyRoomCleanupTask(rooms),
				new FixedDelay( 60000L, true ) );
		
		// Client inactivity/heatbeat timeout
		// --------------------------------------------------------------------------------
		if ( heartbeatTimeout > 0 || inactivityTimeout > 0 ) {
			// The check interval is a quarter of the smaller enabled timeout. A disabled value of
			// -1 is replaced by Integer.MAX_VALUE so it never wins. For example, a heartbeat of 40
			// s with inactivity disabled gives min(40000, 2147483647) = 40000 ms, so the task runs
			// every 10000 ms.
			long minTimeout = Math.min( heartbeatTimeout == -1 ? Integer.MAX_VALUE : heartbeatTimeout * 1000,
								  		inactivityTimeout == -1 ? Integer.MAX_VALUE : inactivityTimeout * 1000 );
			timeoutTask = Union.getInstance().getTaskManager().schedule(new ClientTimeoutTask(), new FixedDelay( (long)(minTimeout * 0.25) , true ) );
		}
		
		// Start Modules
		// --------------------------------------------------------------------------------
		moduleLoader.start();
		
		// Start Gateways
		// --------------------------------------------------------------------------------
		Iterator itr = gateways.values().iterator();
		while(itr.hasNext())
		{
			((Gateway)itr.next()).start();
		}
		// Connection statistics are collected every 5000 ms, and the task is canceled in
		// onShutdown.
		sessionTask = Union.getInstance().getTaskManager().schedule(new ConnectionStatsTask(), new FixedDelay( 5000L, true ) );
}
	private ScheduledTask sessionTask;
	/**
	 * Order of teardown: gateways, scheduled tasks, clients, rooms, server modules, then the
	 * cluster, message, persistence and security subsystems. Each collection is iterated through a
	 * clone, so changes made to the live map during shutdown do not disturb the loop. A failure in
	 * one item is logged and the rest continue.
	 */
	@Override
	public void onShutdown()
	{
		//--------------------------------------------------------------------------------
		//-- Shutdown Gateways --
		//--------------------------------------------------------------------------------
		
		HashMap gwCopy = (HashMap) gateways.clone();
		synchronized(gateways) {
			Iterator itr = gwCopy.values().iterator(); // shutdown gateways
			while(itr.hasNext()) {
				Gateway gw = (Gateway)itr.next();
				try {
					gw.shutdown();
				} catch ( Exception ex ) {
					logger.error( "Error shutting down gateway.", ex );
				}
			}
		}
		
		//--------------------------------------------------------------------------------
		//-- Shutdown Monitors --
		//--------------------------------------------------------------------------------
		try {
			if(roomCleanupTask != null)
				roomCleanupTask.cancel();
			if(timeoutTask != null)
				timeoutTask.cancel();
			if(sessionTask != null)
				sessionTask.cancel();
			
		} catch ( Exception ex ) {
			logger.error( "Error canceling tasks.", ex );
		}

		//--------------------------------------------------------------------------------
		//-- Shutdown Clients --
		//--------------------------------------------------------------------------------
		HashMap tmpClients = (HashMap) clients.clone();
		synchronized (clients) {			
			Iterator itr = tmpClients.values().iterator(); // shutdown clients
			while ( itr.hasNext() ) {
				LocalClient client = (LocalClient) itr.next();				
				try{
					client.shutdown();
				} catch ( Exception ex ) {
					logger.error( "Error shutting down client.", ex );
				}
			}
		}
		
		//--------------------------------------------------------------------------------		
		//-- Shutdown Rooms --
		//--------------------------------------------------------------------------------		
		HashMap tmpRooms = (HashMap) rooms.clone();
		synchronized( rooms )
		{
			Iterator itr = tmpRooms.values().iterator(); // shutdown rooms			
			while( itr.hasNext() ) {
				LocalRoom room =  (LocalRoom) itr.next();				
				try {
					room.shutdown();
				} catch ( Exception ex ) {
					logger.error( "Error shutting down room.", ex );
				}
			}
		}

		HashMap tmpModules = (HashMap) serverModules.clone();
		synchronized ( serverModules )
		{
			Iterator itr = tmpModules.keySet().iterator(); // shutdown modules
			while(itr.hasNext())
			{
				String moduleID = (String) itr.next();
				try {
					// shutdownModule locks serverModules again. Java monitors are reentrant, so
					// the nested lock taken by this thread does not block.
					shutdownModule(moduleID);
				} catch (ModuleNotFoundException e) {
				} catch ( Exception ex) {
					logger.error("Error shutting down module.", ex);
				}
			}			
		}
		
		//--------------------------------------------------------------------------------
		//-- Shutdown Cluster Manager --
		//--------------------------------------------------------------------------------
		if(clusterManager != null)
			clusterManager.shutdown();
			
		//--------------------------------------------------------------------------------
		//-- Shutdown Message Manager --
		//--------------------------------------------------------------------------------
		if(messageManager != null)
			messageManager.shutdown();
		
		//--------------------------------------------------------------------------------
		//-- Shutdown Persistence Manager --
		//--------------------------------------------------------------------------------
		if(persistenceManager != null)
			persistenceManager.shutdown();
		
		//--------------------------------------------------------------------------------
		//-- Shutdown Security Manager --
		//--------------------------------------------------------------------------------
		if(securityManager != null)
			securityManager.shutdown();

		//--------------------------------------------------------------------------------
		//-- Clear & Null Objects & Collections  
		//--------------------------------------------------------------------------------		
		roomWatchers.clear();
		// After this, most registries and managers are null, so methods that use them cannot run
		// until initServer builds them again. The module loader is shut down before its field is
		// cleared.
		clientWatchers.clear();
		accountWatchers.clear();
		serverModules = null;
		rooms = null;
		roomCleanupTask = null;
		timeoutTask = null;
		clients = null;
		loggedInClients = null;			
		moduleLoader.shutdown();
		gateways = null;
		moduleLoader = null;
		attributeManager = null;
}

	/**
	 * Writes a nested "Server" record to a file named "diagnostic" plus the current epoch
	 * milliseconds plus ".txt", in the working directory. It includes memory, inherited
	 * diagnostics, threads, counts, client and room ID lists, subsystems, gateways, modules,
	 * rooms, clients and sessions. Only an IOException is caught.
	 */
	public void writeDiagnostics() {
		try {
			FileDiagnosticWriter writer = new FileDiagnosticWriter("diagnostic" + System.currentTimeMillis() + ".txt");
			writer.write("Date", new Date().toString());
			writer.writeObjectStart("Server");
			
			writer.write("Total Memory", Runtime.getRuntime().totalMemory());
			// Used memory is total minus free; for example, 512 MB total with 200 MB free gives
			// 312 MB.
			writer.write("Used Memory", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			
			super.runDiagnostic(writer);
			
			writer.writeObjectStart("Threads");
			Set tSet = Thread.getAllStackTraces().keySet();
			for (Iterator iterator = tSet.iterator(); iterator.hasNext();) {
				Thread thread = (Thread) iterator.next();
				writer.write("", thread);
			}
			writer.writeObjectEnd("Threads");
			
			writer.write("Gateways Deployed", gateways.size());
			writer.write("Server Modules Deployed", serverModules.size());			
			writer.write("Number of Clients Connected", clients.size());
			writer.write("Number of Rooms Deployed", rooms.size());
			
			writer.write("Clients", PipeUtil.joinSet(clients.keySet(), "|"));
			writer.write("Rooms", PipeUtil.joinSet(rooms.keySet(), "|"));
					
			persistenceManager.runDiagnostic(writer);
			Union.getInstance().getTaskManager().runDiagnostic(writer);
			
			writer.writeObjectStart("Gateways");
			synchronized(gateways) {
				for (Iterator i = gateways.values().iterator(); i.hasNext(); ) {
					Gateway gw = (Gateway) i.next();
					// The two known gateway classes are called directly. Others are searched by
					// reflection for a public runDiagnostic(DiagnosticWriter), and any failure,
					// including one thrown inside that method, writes the "does not implement"
					// line instead.
					if (gw instanceof XmlSocketGateway ) {
						((XmlSocketGateway)gw).runDiagnostic(writer);
					} else if(gw instanceof NioGateway) {
						((NioGateway)gw).runDiagnostic(writer);
					} else {
						try {
							Method gwDiagnosticMethod = gw.getClass().getMethod("runDiagnostic", DiagnosticWriter.class);
							gwDiagnosticMethod.invoke(gw, writer);
						} catch (Exception e) {
							writer.write("Gateway [" + gw.getContext().getServiceDef().getId() + "] does not implement runDiagnostic() so no diagnostic possible.");
						}
					}
				}
			}
			writer.writeObjectEnd("Gateways");
			
			clusterManager.runDiagnostic(writer);
			
			messageManager.runDiagnostic(writer);
			
			writer.writeObjectStart("ServerModules");
			synchronized (serverModules) {				
				for (Iterator i = serverModules.keySet().iterator(); i.hasNext();) {
					String moduleID = (String) i.next();
					Module module = (Module) serverModules.get(moduleID);
					try {
						// Modules use the same reflective lookup as gateways, and any exception
						// there is written as the "does not implement" line for that module ID.
						Method moduleDiagnosticMethod = module.getClass().getMethod("runDiagnostic", DiagnosticWriter.class);
						moduleDiagnosticMethod.invoke(module, writer);
					} catch (Exception e) {
						writer.write("Module [" + moduleID + "] does not implement runDiagnostic() so no diagnostic possible.");
					}
				}
			}
			writer.writeObjectEnd("ServerModules");
			
			writer.writeObjectStart("Rooms");
			synchronized (rooms) {
				for(Iterator i = rooms.values().iterator(); i.hasNext();) {
					LocalRoom room = (LocalRoom) i.next();
					room.runDiagnostic(writer);
				}
			}
			writer.writeObjectEnd("Rooms");
			
			writer.writeObjectStart("Clients");
			synchronized (clients) {
				for(Iterator i = clients.values().iterator(); i.hasNext();) {
					LocalClient lc = (LocalClient) i.next();
					lc.runDiagnostic(writer);
				}
			}
			writer.writeObjectEnd("Clients");
			
			Union.getInstance().getSessionManager().runDiagnostic(writer);
			
			writer.writeObjectEnd("Server");
			
			writer.close();
		} catch (IOException ioe) {
			logger.error("Error creating file to store diagnostic information.", ioe);
		}
	}

	@Override
	public boolean onInit(InitContext context) {
		// The context must be a ServerInitContext, or the cast throws.
		return initServer((ServerInitContext) context);
	}

	@Override
	public Client getClientByUserID(String userID)
			throws ClientNotFoundException {
		// Looks up the client by account ID through loggedInClients. A shut-down client causes
		// ClientNotFoundException.
		return getLoggedInClient(userID);
	}

	@Override
	public Client getClient(String clientID) throws ClientNotFoundException {
		// Looks up by client ID, so a shut-down client causes ClientNotFoundException.
		return getClientByID(clientID);
	}

	@Override
	public Room getRoom(String roomID) throws RoomNotFoundException {
		// Needs the full qualified ID. A null or empty ID throws RoomNotFoundException.
		return getLocalRoom(roomID);
	}
}
