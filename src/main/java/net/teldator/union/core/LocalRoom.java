package net.teldator.union.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.teldator.union.api.Client;
import net.teldator.union.api.Module;
import net.teldator.union.api.Request;
import net.teldator.union.api.Room;
import net.teldator.union.cluster.ClusterRole;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.AttributeHolderType;
import net.teldator.union.core.attribute.AttributeManager;
import net.teldator.union.core.attribute.DefaultAttribute;
import net.teldator.union.core.connection.remote.GatewayConnector;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.RoomDefContext;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.ManagedRemoteEventProducer;
import net.teldator.union.core.event.RemoteEvent;
import net.teldator.union.core.event.QueuedRoomEvent;
import net.teldator.union.core.event.RemoteRoomEvent;
import net.teldator.union.core.event.RoomEvent;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.core.task.ScheduledTask;
import net.teldator.union.core.upc.ClientAddedToRoomUpdate;
import net.teldator.union.core.upc.JoinedRoomMessage;
import net.teldator.union.core.upc.LoggedInMessageBuilder;
import net.teldator.union.core.upc.ObservedRoomUpdate;
import net.teldator.union.core.upc.Occupancy;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.Counter;
import net.teldator.union.core.util.Util;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.filter.Filter;
import net.teldator.union.module.RemoteRoomEventListener;
import net.teldator.union.module.RoomEventListener;
import net.teldator.union.module.ServerEventListener;
import net.teldator.union.module.UPCEventListener;
import net.teldator.union.persistence.union.PersistentRoom;

import org.apache.log4j.Logger;

/**
 * A room hosted on this node. It holds occupants and observers, a registry of listening clients
 * for each update level, and room attributes, and it syncs with the cluster as master or slave.
 */
public class LocalRoom extends ManagedRemoteEventProducer implements Room {

	private static Logger log = Logger.getLogger(LocalRoom.class);

	private String qualifiedID;
	private String simpleID;
	private String ownerID;
	private String masterNodeID;
	private ClusterRole clusterRole;
	private boolean syncClients;

	private ClassLoader classLoader = Union.getInstance().getServer()
			.getServerContext().getClassLoader();
	private HashSet occupants;
	/**
	 * Starts true, so the first getClients call builds a snapshot.
	 */
	private boolean clientsStale = true;
	private HashSet clientsSnapshot; // Used to cache the occupants list.
	private HashSet observers;
	private Module[] modules;
	private JoinedRoomMessage roomUpdateMessage;
	private long creationTime;
	private int serial;
	private AttributeManager attributeStore = new AttributeManager(this);
	/**
	 * 0 means no empty time has been recorded yet.
	 */
	private long emptySince = 0;
	/**
	 * The only thread allowed to remove clients once the room is shut down.
	 */
	private Thread shutdownThread;
	private RoomDefContext context;

	private static LocalServer server = Union.getInstance().getServer();
	private ScheduledTask roomHandler;
	private int idleTimeoutMinutes;

	/**
	 * Held only by addOccupant, so joins are handled one at a time.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	private PersistentRoom persistentRoom;

	/*--- Room Programmer API variables --------------------------------------*/

	private Map updateLevelHandlers;
	/**
	 * Null until _MAX_UL is set.
	 */
	private Integer maxUpdateLevel;

	/*--- Cluster occupant counters ------------------------------------------*/
	private int lastSlaveOccupants = -1;
	/**
	 * -1 is never a real count, so the first count is always published.
	 */
	private int lastClusterOccupants = -1;

	private int clusterOccupants = 0;

	/*--- Map<String nodeID, Counter numOccupants> ---*/
	private Map slaveRooms;

	/**
	 * Reserved attribute names and the type that setAttribute coerces each one to.
	 */
	private static Map attributeTypes;
	static {
		attributeTypes = new HashMap();
		attributeTypes.put("_MAX_CLIENTS", Long.class);
		attributeTypes.put("_DIE_ON_EMPTY", Boolean.class);
		attributeTypes.put("_MAX_UL", Integer.class);
		attributeTypes.put("_PASSWORD", String.class);
		attributeTypes.put("_CLUSTER_TYPE", String.class);
	}

	private static Map eventClassMap;
	static {
		eventClassMap = new HashMap();
		// Local events - RoomEvent
		eventClassMap.put("ADD_CLIENT", RoomEvent.class);
		eventClassMap.put("ADD_OBSERVER", RoomEvent.class);
		eventClassMap.put("ATTRIBUTE_CHANGED", RoomEvent.class);
		eventClassMap.put("ATTRIBUTE_REMOVED", RoomEvent.class);
		eventClassMap.put("INITIALIZED", RoomEvent.class);
		eventClassMap.put("JOIN_ROOM_REQUESTED", RoomEvent.class);
		eventClassMap.put("MODULE_MESSAGE", RoomEvent.class);
		eventClassMap.put("NUM_CLIENTS_CHANGED", RoomEvent.class);
		eventClassMap.put("OBSERVE_ROOM_REQUESTED", RoomEvent.class);
		eventClassMap.put("REMOVE_CLIENT", RoomEvent.class);
		eventClassMap.put("REMOVE_OBSERVER", RoomEvent.class);
		eventClassMap.put("ROOM_MESSAGE", RoomEvent.class);
		eventClassMap.put("SHUTDOWN", RoomEvent.class);
	}

	@Override
	public Map getEventClassMap() {
		return eventClassMap;
	}

	/**
	 * The same literal names are used with dispatchRemoteEvent and addRemoteEventListener. A
	 * rename must change every occurrence.
	 */
	private static Map remoteEventClassMap;
	static {
		remoteEventClassMap = new HashMap();
		// Remote events - RemoteRoomEvent
		remoteEventClassMap.put("ADD_SLAVE_ROOM", RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOVE_SLAVE_ROOM", RemoteRoomEvent.class);
		remoteEventClassMap.put("CLUSTER_NUM_OCCUPANTS_CHANGED",
				RemoteRoomEvent.class);
		remoteEventClassMap.put("SLAVE_NUM_OCCUPANTS_CHANGED",
				RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOTE_CIENT_ADDED", RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOTE_CIENT_REMOVED", RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOTE_ROOM_ATTRIBUTE_SET", RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOTE_ROOM_ATTRIBUTE_REMOVED", RemoteRoomEvent.class);
		remoteEventClassMap.put("REMOTE_CLIENT_ATTRIBUTE_SET", RemoteRoomEvent.class);
	}

	@Override
	public Map getRemoteEventClassMap() {
		return remoteEventClassMap;
	}

	@Override
	public void dispatchRemoteEvent(String eventName, RemoteEvent event) {
		// A master's event goes to every node. A slave's event goes only to masterNodeID, and the
		// master decides whether to pass it on. A room with neither role drops the event.
		if (clusterRole == ClusterRole.MASTER) {
			// The master node sends it to the cluster
			server.getClusterManager().sendObject(
					new QueuedRoomEvent(qualifiedID, eventName, event));
		} else if (clusterRole == ClusterRole.SLAVE) {
			// A slave node sends it to the master node
			server.getClusterManager().sendObject(
					new QueuedRoomEvent(qualifiedID, eventName, event), masterNodeID);
		}
	}

	@Override
	public void dispatchRemoteEvent(String eventName, RemoteEvent event,
			String nodeID) {
		// When the target is this node, the event is delivered in-process and never goes through
		// the cluster manager.
		if (server.getClusterManager().getNodeID().equals(nodeID)) {
			dispatchRemoteEventLocally(eventName, event);
		} else {
			server.getClusterManager().sendObject(
					new QueuedRoomEvent(qualifiedID, eventName, event), nodeID);
		}
	}

	/**
	 * Keeps the cluster-wide occupant count current. A master adds its own occupants to the last
	 * count reported by each slave and sends the total to every node; a slave sends only its own
	 * count to the master. A room with any other role sends nothing.
	 */
	public void publishOccupantCount() {
		switch (clusterRole) {
		case MASTER:
			// The total is rebuilt from scratch on each call. On a master, this is the only place
			// clusterOccupants is written.
			clusterOccupants = occupants.size();
			Counter counter = null;
			synchronized (slaveRooms) {
				for (Iterator it = slaveRooms.values().iterator(); it.hasNext();) {
					counter = (Counter) it.next();
					clusterOccupants += counter.getValue();
				}
			}
			// lastClusterOccupants starts at -1, so the first call always publishes, even a total
			// of 0. After that, a message goes out only when the total changes. Example: 3 local
			// occupants and slaves reporting 2 and 4 give 9, and calling again with the same
			// counts sends nothing.
			if (clusterOccupants != lastClusterOccupants) {
				// This is the master node. Dispatch CLUSTER_NUM_OCCUPANTS_CHANGED
				// event to slave nodes
				Map properties = new HashMap();
				properties.put("PROP_NUM_OCCUPANTS", new Integer(
						clusterOccupants));
				dispatchRemoteEvent("CLUSTER_NUM_OCCUPANTS_CHANGED", EventFactory.createRemoteRoomEvent(
						server.getClusterManager().getNodeID(), qualifiedID,
						properties));
				lastClusterOccupants = clusterOccupants;
			}
			break;
		case SLAVE:
			int numOccupants = occupants.size();
			// lastSlaveOccupants also starts at -1, so a slave reports its first count, even 0,
			// exactly once.
			if (numOccupants != lastSlaveOccupants) {
				// This is a slave node. Dispatch SLAVE_NUM_OCCUPANTS_CHANGED
				// event to master.
				Map properties = new HashMap();
				properties.put("PROP_NUM_OCCUPANTS", new Integer(
						numOccupants));
				dispatchRemoteEvent("SLAVE_NUM_OCCUPANTS_CHANGED", EventFactory.createRemoteRoomEvent(
						server.getClusterManager().getNodeID(), qualifiedID,
						properties));
				lastSlaveOccupants = numOccupants;
			}

			break;
		default:
			break;
		}
	}

	public void setClusterRole(ClusterRole clusterRole) {
		this.clusterRole = clusterRole;
	}

	public void setMasterNodeID(String masterNodeID) {
		this.masterNodeID = masterNodeID;
	}

	public String getMasterNodeID() {
		return masterNodeID;
	}

	@Override
	public ClusterRole getClusterRole() {
		return clusterRole;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	@Override
	public String getOwnerID() {
		return ownerID;
	}

	public void setPersistentRoom(PersistentRoom persistentRoom) {
		this.persistentRoom = persistentRoom;
	}

	public PersistentRoom getPersistentRoom() {
		return this.persistentRoom;
	}

	public RoomDefContext getContext() {
		return context;
	}

	@Override
	public void restart() {
		server.restartRoom(this, context.getRoomDef());
	}

	/*------------------------------------------------------------------------*/
	/*--- Room ---------------------------------------------------------------*/
	/*------------------------------------------------------------------------*/
	@Override
	public final boolean containsClient(Client client) {
		return occupants.contains(client);
	}

	@Override
	public final boolean containsObserver(Client client) {
		return observers.contains(client);
	}

	@Override
	public final int getNumClients() {
		return occupants.size();
	}
	
	public final int getClusterOccupants(){
		return this.clusterOccupants;
	}

	@Override
	public final int getNumObservers() {
		return observers.size();
	}

	@Override
	public final Set getClients() {
		// The snapshot is rebuilt only after a join or removal marks it stale. Callers share the
		// same set until then, so they must not change it.
		if (clientsStale) {
			synchronized (occupants) {
				clientsSnapshot = (HashSet) occupants.clone();
				clientsStale = false;
			}
		}
		return clientsSnapshot;
	}

	/**
	 * Sends a message through the ROOM_MESSAGES update level handler.
	 */
	public void sendRoomMessage(UPCMessage message) {
		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAll(message, null);
	}

	/**
	 * Sends a message through the ROOM_MESSAGES update level handler, applying
	 * the filter.
	 */
	public void sendRoomMessageFiltered(UPCMessage message, Filter filter) {
		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAll(message, filter);
	}

	/**
	 * Passes a message and the specified client to the ROOM_MESSAGES update
	 * level handler.
	 */
	public void sendRoomMessageExcept(Client client, UPCMessage message) {
		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAllExcept((LocalClient) client, message, null);
	}

	/**
	 * Passes a message and the specified client to the ROOM_MESSAGES update
	 * level handler, applying the filter.
	 */
	public void sendRoomMessageExceptFiltered(Client client, UPCMessage message,
			Filter filter) {
		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAllExcept((LocalClient) client, message, filter);
	}

	/**
	 * Send the <code>message</code> with the specified
	 * <code>messageName</code> to all clients in the Room.
	 * 
	 * @param messageName
	 *            the name of the message.
	 * @param message
	 *            the args that comprise the message.
	 */
	@Override
	public void sendMessage(String messageName, String... message) {

		// Construct the UPC method
		UPCMessage upc = new UPCMessage(
				UPCMethod.S2C_RECEIVE_MESSAGE.id);
		upc.addArg(messageName); // argument 0 - message_name
		upc.addArg("1"); // argument 1 - message_room_flag
		upc.addArg(""); // argument 2 - destination
		upc.addArg(qualifiedID, true); // argument 3 - room

		// Aggregate the message
		for (int i = 0; i < message.length; i++) {
			upc.addArg(message[i], true);
		}

		// Send the message

		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAll(upc, null);

	}

	/**
	 * Send the <code>message</code> with the specified
	 * <code>messageName</code> to all clients in the Room that pass the filter.
	 * 
	 * @param messageName
	 *            the name of the message.
	 * @param message
	 *            the args that comprise the message.
	 */
	@Override
	public void sendMessage(Filter filter, String messageName,
			String... message) {
		// Construct the UPC method
		UPCMessage upc = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
		upc.addArg(messageName); // argument 0 - message_name
		upc.addArg("1"); // argument 1 - message_room_flag
		upc.addArg(""); // argument 2 - destination
		upc.addArg(qualifiedID, true); // argument 3 - room

		// Aggregate the message
		for (int i = 0; i < message.length; i++) {
			upc.addArg(message[i], true);
		}

		// Send the message
		((ClientSet) updateLevelHandlers.get(UpdateLevel.ROOM_MESSAGES))
				.sendToAll(upc, filter);
	}

	/**
	 * Send the <code>message</code> with the specified
	 * <code>messageName</code> to all Clients in the set <code>to</code> that
	 * are occupying or observing the Room.
	 * 
	 * @param to
	 *            the set of Clients to send the message to.
	 * @param messageName
	 *            the name of the message.
	 * @param message
	 *            the args that comprise the message.
	 */
	@Override
	public void sendMessage(Set to, String messageName, String... message) {
		// Construct the UPC method
		UPCMessage upc = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
		upc.addArg(messageName); // argument 0 - message_name
		upc.addArg("1"); // argument 1 - message_room_flag
		upc.addArg(""); // argument 2 - destination
		upc.addArg(qualifiedID, true); // argument 3 - room

		// Aggregate the message
		for (int i = 0; i < message.length; i++) {
			upc.addArg(message[i], true);
		}

		Client client = null;
		// Only recipients that occupy or observe this room get the message. If the set changes
		// during the loop, the error is logged and the remaining recipients are skipped.
		try {
			for (Iterator it = to.iterator(); it.hasNext();) {
				client = (Client) it.next();
				if (occupants.contains(client) || observers.contains(client))
					((LocalClient) client).send(upc);
			}
		} catch (ConcurrentModificationException e) {
			// The Set was modified while it was being iterated.
			log
					.error(
							"Exception while broadcasting to a Set of clients. You must synchronize the call to sendMessage() with other code that may mutate the Set.",
							e);
		}
	}

	public void setQualifiedID(String qualifiedID) {
		this.qualifiedID = qualifiedID;
		// simpleID is always derived from the qualified ID, so the two cannot drift apart.
		this.simpleID = Util.getSimplifiedFromFQName(this.qualifiedID);
	}

	@Override
	public String getQualifiedID() {
		return qualifiedID;
	}

	@Override
	public String getSimpleID() {
		return simpleID;
	}

	@Override
	public final long getCreationTime() {
		return creationTime;
	}

	public int getSerial() {
		return serial;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public void setModules(Module[] modules) {
		this.modules = modules;
	}

	public Module[] getModules() {
		return this.modules;
	}

	/**
	 * Reports whether the room has stayed empty longer than idleTimeoutMinutes. A value of 0 or
	 * less turns idle expiry off. The first call that finds the room empty only records the time
	 * and returns false, so expiry needs at least two calls. addOccupant resets emptySince to 0,
	 * which restarts the clock.
	 */
	public boolean isIdleExpired() {
		boolean idleExpired = false;
		if (idleTimeoutMinutes > 0) {
			if (this.getNumClients() == 0) {
				long emptySinceTime = getEmptySince();
				if (emptySinceTime == 0) {
					setEmptySince(System.currentTimeMillis());
				} else {
					// The timeout is compared in milliseconds. Example: 5 minutes gives 5 * 60000L
					// = 300000 ms, so the room expires once it has been empty for more than 300000
					// ms since the first check that saw it empty.
					if ((System.currentTimeMillis() - emptySinceTime) > (idleTimeoutMinutes * 60000L)) {
						idleExpired = true;
					}
				}
			}
		}
		return idleExpired;
	}

	/**
	 * Adds a client to a room. Returns one of these status messages:
	 * <p>
	 * <ul>
	 * <li>"SUCCESS" if the room was joined successfully. <li/>
	 * <li>"ALREADY_IN_ROOM" if the client is already a occupant of the Room.
	 * <li/>
	 * <li>"ROOM_FULL" if the room would exceed its _MAX_CLIENTS value. <li/>
	 * <li>"ERROR" if the join request was canceled or failed. <li/>
	 * </ul>
	 * </p>
	 */
	public String joinRoom(LocalClient client) {
		// JOIN_ROOM_REQUESTED goes out before any membership or capacity check, so listeners see
		// duplicate joins and joins that will later fail as full. Cancelling the event always
		// yields "ERROR".
		RoomEvent joinRequest = EventFactory.createRoomEvent(this, client, null);
		dispatchEvent("JOIN_ROOM_REQUESTED", joinRequest);
		if (joinRequest.isCanceled()) {
			if (log.isInfoEnabled())
				log
						.info("JOIN_ROOM_REQUESTED event was canceled.  Stopping client ["
								+ client.getClientID()
								+ "] attempt to join room [" + this.qualifiedID
								+ "]");
			return "ERROR";
		} else {
			try {
				if (occupants.contains(client))
					return "ALREADY_IN_ROOM";
				else
					return addOccupant(client);
			} catch (Exception e) {
				// Any exception from addOccupant, checked or not, is logged and reported to the
				// caller as "ERROR".
				log.error("Exception joining room [" + this.qualifiedID + "].",
						e);
				return "ERROR";
			}
		}
	}

	/**
	 * Adds a client to a room, if the provided password is correct. Returns one
	 * of these status messages:
	 * <p>
	 * <ul>
	 * <li>"SUCCESS" if the room was joined successfully. <li/>
	 * <li>"ALREADY_IN_ROOM" if the client is already a occupant of the Room.
	 * <li/>
	 * <li>"AUTHORIZATION_REQUIRED" if the _PASSWORD Attribute is set but no
	 * password was provided. <li/>
	 * <li>"AUTHORIZATION_FAILED" if the _PASSWORD Attribute is set but the
	 * password supplied is incorrect. <li/>
	 * <ul>
	 * </p>
	 */
	public String joinRoomWithPassword(LocalClient client, String password) {
		RoomEvent joinRequest = EventFactory.createRoomEvent(this, client, null);
		dispatchEvent("JOIN_ROOM_REQUESTED", joinRequest);
		if (joinRequest.isCanceled()) {
			if (log.isInfoEnabled())
				log
						.info("JOIN_ROOM_REQUESTED event was canceled.  Stopping client ["
								+ client.getClientID()
								+ "] attempt to join room [" + this.qualifiedID
								+ "]");
			return "ERROR";
		}
		// The checks run in this order: already in the room, then admin, then no stored password
		// (""), then an empty password, then a mismatch. Admins skip the password entirely. A null
		// password is not treated like "": it reaches the comparison and yields
		// AUTHORIZATION_FAILED.
		try {
			if (occupants.contains(client))
				return "ALREADY_IN_ROOM";
			else if (client.isAdmin())
				return addOccupant(client);
			else if (getAttribute("_PASSWORD").nullSafeGetValue().equals(""))
				return addOccupant(client);
			else if ("".equals(password))
				return "AUTHORIZATION_REQUIRED";
			else if (!getAttribute("_PASSWORD").nullSafeGetValue().equals(
					password))
				return "AUTHORIZATION_FAILED";
			else
				return addOccupant(client);
		} catch (Exception e) {
			log.error("Exception joining room [" + this.qualifiedID + "].", e);
			return "ERROR";
		}
	}

	private String addOccupant(LocalClient client) {
		lock.lock();
		try {
			UPCMessage out;
			Long maxClients = (Long) getAttribute("_MAX_CLIENTS").getValue();

			// A _MAX_CLIENTS value of -1 means no limit. Example: with a limit of 10 and 10
			// occupants, the join is refused with ROOM_FULL. The check and the add below both run
			// under lock, so concurrent joins are counted one after another.
			if ((maxClients.longValue() != -1)
					&& (occupants.size() >= maxClients.longValue())) {

				return "ROOM_FULL";
			}
			UserAccount userAccount = (UserAccount) client.getAccount();
			// A client that is not already observing the room has the account attributes scoped to
			// this room announced again. A client that already observes does not.
			if ((!observers.contains(client)) && (userAccount != null)) {
				userAccount.notifyScopeChanged(qualifiedID);
			}

			// clientsStale forces getClients to clone a new snapshot. Setting emptySince to 0
			// restarts the idle clock used by isIdleExpired.
			synchronized (occupants) {
				emptySince = 0;
				clientsStale = true;
				occupants.add(client);
				client.addOccupiedRoom(this);
			}

			// Starter behavior: set new occupants to the room's maximum update
			// level
			Integer updateLevels = client.getUpdateLevels(qualifiedID);
			// A client that already observes is left alone, because occupants and observers share
			// the same update-level registries and it is registered already. Stored levels for
			// this room go through updateClientLevels, which registers the client and sends a
			// snapshot.
			if (!observers.contains(client)) {
				if (updateLevels == null)
					client.setUpdateLevels(qualifiedID, maxUpdateLevel);
				else
					updateClientLevels(updateLevels.intValue(), client);
			}

			// Each notice is built only when its registry has listeners, which avoids summarising
			// attributes that no one would receive.
			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_COUNT)).isEmpty()) {
				// Inform the OCCUPANT_COUNT update level of the new count
				out = new UPCMessage(
						UPCMethod.S2C_ROOM_OCCUPANTCOUNT_UPDATE.id);
				out.addArg(qualifiedID, true);
				out.addArg(occupants.size());
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_COUNT)).sendToAll(out, null);
			}

			String globalSummary = null;
			String globalSummaryAccount = null;
			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES)).isEmpty()) {
				// Summarize the client's global attributes
				globalSummary = client.getGlobalAttributesSummary();

				if (userAccount != null)
					globalSummaryAccount = userAccount
							.serializeAllAttributes();
			}
			String privateSummary = null;
			String privateSummaryAccount = null;
			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES)).isEmpty()) {

				// Summarize the client's attributes scoped to this room
				privateSummary = client.getScopedAttributesSummary(qualifiedID);

				if (userAccount != null)
					privateSummaryAccount = userAccount
							.serializeAttributesInScope(qualifiedID);
			}

			ClientAddedToRoomUpdate clientAddedUpdate = new ClientAddedToRoomUpdate(
					client.getClientID(), client.getUserID(), qualifiedID,
					globalSummary, /* private room attrs */privateSummary,
					globalSummaryAccount, privateSummaryAccount);

			// The registry's client set is fetched first and then iterated under its read lock, so
			// writers to the registry wait until every notice has gone out.
			Set onLevelHandlers = ((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_LIST)).getClients();

			((ClientSet) updateLevelHandlers.get(UpdateLevel.OCCUPANT_LIST))
					.getLock().readLock().lock();
			LocalClient onLevelClient;
			try {
				// A client that already observes the room is told of its own arrival like any
				// other listener. A client that only now joins is skipped here, because it
				// receives the joined-room message sent below instead.
				if (observers.contains(client)) {
					for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
						onLevelClient = (LocalClient) it.next();
						onLevelClient.send(clientAddedUpdate
								.buildMessage(onLevelClient));
					}
				} else {
					for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
						onLevelClient = (LocalClient) it.next();
						if (!onLevelClient.equals(client))
							onLevelClient
									.send(clientAddedUpdate
											.buildMessage(onLevelClient));
					}
				}
			} finally {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_LIST)).getLock().readLock()
						.unlock();
			}

			// Send the joined-room message to the client
			client.send(roomUpdateMessage.message);

			// Set up the ADD CLIENT event
			RoomEvent clientAdded = EventFactory.createRoomEvent(this, client, null);
			// The same event object is sent as both ADD_CLIENT and NUM_CLIENTS_CHANGED, so a
			// listener that changes it affects what the second dispatch carries.
			dispatchEvent("ADD_CLIENT", clientAdded);
			dispatchEvent("NUM_CLIENTS_CHANGED", clientAdded);

			// Proxy the occupant login to the cluster, but only if this room
			// syncs clients and the user was not logged in remotely
			if (syncClients
					&& !"RemoteClient".equals(client
							.getClientIO().getClientId())) {
				// Clients whose connection type is "RemoteClient" are never proxied again. This
				// stops a join that arrived from another node from being echoed back into the
				// cluster.
				Map properties = new HashMap();
				properties.put("PROP_USER_ID", client.getUserID());
				properties.put("PROP_ATTRIBUTES", client
						.getAttributes(qualifiedID, Attribute.FLAG_IGNORE));
				dispatchRemoteEvent("REMOTE_CIENT_ADDED", EventFactory.createRemoteRoomEvent(
						server.getClusterManager().getNodeID(), qualifiedID,
						properties));
			}

			if (log.isDebugEnabled())
				log.debug("Client [" + client.getClientID()
						+ "] has joined room [" + qualifiedID + "].");

			return "SUCCESS";
		} finally {
			lock.unlock();
		}
	}

	public String observeRoom(LocalClient client, String password) {
		RoomEvent observeRequest = EventFactory.createRoomEvent(this, client, null);
		dispatchEvent("OBSERVE_ROOM_REQUESTED", observeRequest);
		if (observeRequest.isCanceled()) {
			if (log.isInfoEnabled())
				log
						.info("OBSERVE_ROOM_REQUESTED event was canceled.  Stopping client ["
								+ client.getClientID()
								+ "] attempt to observe room [" + this.qualifiedID
								+ "]");
			return "ERROR";
		}
		// Admins skip the password check. A missing _PASSWORD attribute or an empty value means no
		// password is needed. Unlike joinRoomWithPassword, a null password here yields
		// AUTHORIZATION_REQUIRED. An existing observer is only detected after these checks, inside
		// addObserver.
		if (client.isAdmin())
			return addObserver(client);
		else {
			Attribute password_attr = getAttribute("_PASSWORD");
			if ((password_attr == null)
					|| (password_attr.nullSafeGetValue().length() == 0))
				return addObserver(client);
			else if ((password == null) || (password.length() == 0))
				return "AUTHORIZATION_REQUIRED";
			else if (!password_attr.nullSafeGetValue().equals(password))
				return "AUTHORIZATION_FAILED";
			else
				return addObserver(client);
		}
	}

	/**
	 * Mirrors addOccupant for observers, but does not take lock and has no capacity limit.
	 */
	private String addObserver(LocalClient client) {
		UPCMessage out;
		if (observers.contains(client))
			return "ALREADY_OBSERVING";

		UserAccount userAccount = (UserAccount) client.getAccount();
		// Room-scoped account attributes are announced again only when the client does not already
		// occupy the room.
		if (!occupants.contains(client) && userAccount != null)
			userAccount.notifyScopeChanged(qualifiedID);

		synchronized (observers) {
			observers.add(client);
			client.addObservedRoom(this);
		}

		// Starter behavior: set new observers to the room's maximum update
		// level
		Integer updateLevels = client.getUpdateLevels(qualifiedID);
		// An occupant is already registered in the shared update-level registries, so its levels
		// are left as they are.
		if (!occupants.contains(client)) {
			if (updateLevels == null)
				client.setUpdateLevels(qualifiedID, maxUpdateLevel);
			else
				updateClientLevels(updateLevels.intValue(), client);
		}

		// Inform the OBSERVER_COUNT update level of the new count.
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_COUNT)).isEmpty()) {
			out = new UPCMessage(UPCMethod.S2C_ROOM_OBSERVERCOUNT_UPDATE.id);
			out.addArg(qualifiedID, true);
			out.addArg(observers.size());
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_COUNT)).sendToAll(out, null);
		}

		String globalSummary = null;
		String globalSummaryAccount = null;
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES)).isEmpty()) {
			// Summarize the client's global attributes
			globalSummary = client.getGlobalAttributesSummary();
			if (userAccount != null)
				globalSummaryAccount = userAccount.serializeAllAttributes();
		}
		String privateSummary = null, privateSummaryAccount = null;
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES)).isEmpty()) {
			// Summarize the client's attributes scoped to this room
			privateSummary = client.getScopedAttributesSummary(qualifiedID);
			if (userAccount != null)
				privateSummaryAccount = userAccount
						.serializeAttributesInScope(qualifiedID);
		}

		ObservedRoomUpdate observedRoomUpdate = new ObservedRoomUpdate(client.getClientID(), client.getUserID(),
				qualifiedID, globalSummary, /* private room attrs */
				privateSummary, globalSummaryAccount, privateSummaryAccount);

		Set onLevelHandlers = ((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_LIST)).getClients();

		((ClientSet) updateLevelHandlers.get(UpdateLevel.OBSERVER_LIST))
				.getLock().readLock().lock();
		LocalClient onLevelClient;
		try {
			// An occupant that starts observing is told of its own observation. A client that only
			// observes is skipped.
			if (occupants.contains(client)) {
				for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
					onLevelClient = (LocalClient) it.next();
					onLevelClient.send(observedRoomUpdate
							.buildMessage(onLevelClient));
				}
			} else {
				for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
					onLevelClient = (LocalClient) it.next();
					if (!onLevelClient.equals(client))
						onLevelClient.send(observedRoomUpdate
								.buildMessage(onLevelClient));
				}
			}
		} finally {
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_LIST)).getLock().readLock().unlock();
		}

		out = new UPCMessage(UPCMethod.S2C_OBSERVED_ROOM.id);
		out.addArg(qualifiedID, true);
		client.send(out);

		// Set up the ADD OBSERVER event
		dispatchEvent("ADD_OBSERVER", EventFactory.createRoomEvent(this,
				client, null));
		return "SUCCESS";
	}

	/**
	 * Stops a client observing this room and notifies the observer count and list levels, the
	 * client and REMOVE_OBSERVER listeners.
	 */
	public void removeObserver(LocalClient client) {
		// prevent a request from disconnecting a shutdown observer
		synchronized (this) {
			// Once the room is shut down, only the thread running onShutdown may remove observers.
			// Calls from any other thread return without doing anything.
			if (m_isShutdown && Thread.currentThread() != shutdownThread)
				return;
		}

		synchronized (observers) {
			observers.remove(client);
		}

		// A client that still occupies the room keeps its registrations, because both roles share
		// the same registries.
		if (!occupants.contains(client))
			dropClientFromLevels(client);

		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_COUNT)).isEmpty()) {
			UPCMessage out = new UPCMessage(
					UPCMethod.S2C_ROOM_OBSERVERCOUNT_UPDATE.id);
			out.addArg(qualifiedID, true);
			out.addArg(observers.size());
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_COUNT)).sendToAll(out, null);
		}
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_LIST)).isEmpty()) {
			UPCMessage out = new UPCMessage(
					UPCMethod.S2C_CLIENT_STOPPED_OBSERVING_ROOM.id);
			out.addArg(qualifiedID, true);
			out.addArg(client.getClientID());
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_LIST)).sendToAll(out, null);
		}

		// Inform the client that it stopped observing
		UPCMessage out = new UPCMessage(
				UPCMethod.S2C_STOPPED_OBSERVING_ROOM.id);
		out.addArg(qualifiedID, true);
		client.send(out);
		dispatchEvent("REMOVE_OBSERVER",
				EventFactory.createRoomEvent(this, client, null));
	}

	long getEmptySince() {
		return emptySince;
	}

	void setEmptySince(long emptySince) {
		this.emptySince = emptySince;
	}

	/**
	 * Removes an occupant, tells the client and the update levels, fires events, syncs the cluster
	 * and may shut the room down when it becomes empty.
	 */
	public void removeOccupant(LocalClient client) {
		// prevent a request from disconnecting a shutdown occupant
		synchronized (this) {
			// Follows the same shutdown rule as removeObserver: only shutdownThread may remove
			// occupants from a room that is shut down.
			if (m_isShutdown && Thread.currentThread() != shutdownThread)
				return;
		}

		// The occupant set and the stale flag change together, so getClients never caches a set
		// from before the removal.
		synchronized (occupants) {
			clientsStale = true;
			occupants.remove(client);
		}

		// Inform the client of departed occupation
		UPCMessage out = new UPCMessage(UPCMethod.S2C_LEFT_ROOM.id);
		out.addArg(qualifiedID, true);
		client.send(out);

		if (!observers.contains(client)) {
			dropClientFromLevels(client);
		}

		// If the room is already shutting down don't send occupant count
		if (!m_isShutdown) {
			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_COUNT)).isEmpty()) {
				UPCMessage updatemsg = new UPCMessage(
						UPCMethod.S2C_ROOM_OCCUPANTCOUNT_UPDATE.id);
				updatemsg.addArg(qualifiedID, true);
				updatemsg.addArg(occupants.size());
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_COUNT)).sendToAll(updatemsg, null);
			}

			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_LIST)).isEmpty()) {
				UPCMessage updatemsg = new UPCMessage(
						UPCMethod.S2C_CLIENT_REMOVED.id);
				updatemsg.addArg(qualifiedID, true);
				updatemsg.addArg(client.getClientID());
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_LIST)).sendToAll(updatemsg, null);
			}
		}
		dispatchEvent("REMOVE_CLIENT",
				EventFactory.createRoomEvent(this, client, null));
		dispatchEvent("NUM_CLIENTS_CHANGED",
				EventFactory.createRoomEvent(this, client, null));

		// Proxy the occupant removal to the cluster, but only if this room
		// syncs clients and the user was not logged in remotely
		if (syncClients
				&& !"RemoteClient".equals(client.getClientIO()
						.getClientId())) {
			Map properties = new HashMap();
			properties.put("PROP_USER_ID", client.getUserID());
			dispatchRemoteEvent("REMOTE_CIENT_REMOVED", EventFactory.createRemoteRoomEvent(
					server.getClusterManager().getNodeID(), qualifiedID,
					properties));
		}

		// destroy rooms that are supposed to die when empty
		if (this.occupants.isEmpty() && !m_isShutdown) {
			// This only happens when the room is not already shut down. The occupants that
			// onShutdown removes through leaveRoom therefore never start a second shutdown.
			Boolean dieOnEmpty = (Boolean) getAttribute("_DIE_ON_EMPTY")
					.getValue();
			if (dieOnEmpty.booleanValue() == true) {
				log.info("Room [" + qualifiedID
						+ "] is empty and set to die when empty.  Killing Room.");
				shutdown();
			}
		}
	}

	@Override
	public boolean isInitialized() {
		return this.m_isInitialized;
	}

	@Override
	public boolean isShutdown() {
		return this.m_isShutdown;
	}

	/*--- AttributeHolder ----------------------------------------------------*/
	@Override
	public Attribute setAttribute(String name,
			Object value, String scope, int flags) throws AttributeException {

		// Rooms can only have attributes in global scope
		if (!"".equals(scope))
			throw new AttributeException(
					"Cannot set RoomAttribute ["
							+ name
							+ "] with a scope of ["
							+ scope
							+ "].  RoomAttributes may only have global scope.");

		// Reserved room attributes are checked and coerced to their type
		if (attributeTypes.containsKey(name)) {
			// Only the global scope ("") is accepted, and any other value, null included, throws.
			// Reserved names are coerced before they are stored. Setting _MAX_UL also updates
			// maxUpdateLevel, and _PASSWORD is always stored with flags 2, which lacks the shared
			// bit 4. Because of that, a password is never sent to the ROOM_SHARED_ATTRIBUTES
			// level.
			value = coerceAttributeValue(name, value, scope, flags,
					(Class) attributeTypes.get(name));

			// Some reserved attributes update properties of the room
			if ("_MAX_UL".equals(name))
				maxUpdateLevel = (Integer) value;
			else if ("_PASSWORD".equals(name)) {
				// _PASSWORD is always stored with the same flags
				flags = Attribute.FLAG_NONE;
			}
		}

		// Now, everything is setup to set the attribute
		return attributeStore.setAttribute(name, value, scope, flags);
	}

	/**
	 * Stores the attribute directly in attributeStore, with reserved names coerced to their type.
	 * This skips the scope check and the _MAX_UL update that setAttribute performs. Errors are
	 * logged, not thrown.
	 */
	public void applyAttributeChange(DefaultAttribute attribute) {
		try {
			if (attributeTypes.containsKey(attribute.getName()))
				attribute.setRawValue(coerceAttributeValue(attribute.getName(), attribute.getValue(),
						attribute.getScope(), attribute.getFlags(), (Class) attributeTypes.get(attribute.getName())));
			attribute.setHolderType(AttributeHolderType.ROOM);
			attribute.setHolder(this);
			attributeStore.addAttribute(attribute);
			onChangeAttribute(attribute);
		} catch (AttributeException e) {
			log.error("Error setting attribute.", e);
		}
	}

	/**
	 * This method potentially coerces an attribute value, or throws an
	 * exception. Those coercible String values will be coerced. An example
	 * of that would be the _MAX_CLIENTS attribute which can be set to a Long
	 * value or a value such as "100" or even "-1".
	 */
	public Object coerceAttributeValue(String name, Object value, String scope,
			int flags, Class intendedClass) throws AttributeException {
		// Values already of the intended type are kept as they are. Strings are parsed: "100"
		// becomes 100L and "-1" becomes -1L. Unparsable strings and any other type throw. Types
		// other than Long, Integer and Boolean are returned unchanged.
		if (Long.class == intendedClass) {

			Long maxClientsValue = null;

			// Attempt to build a Long from the value
			if (value instanceof Long) {
				maxClientsValue = (Long) value;
			} else if (value instanceof String) {
				try {
					maxClientsValue = new Long(value.toString());
					value = maxClientsValue;
				} catch (NumberFormatException e) {
					throw new AttributeException(
							"Cannot set RoomAttribute ["
									+ name
									+ "].  This Attribute must be an Object of type Long or able to be built as a Long but was instead ["
									+ value.getClass()
									+ "] with a String value of ["
									+ value.toString()
									+ "].");
				}
			} else {
				throw new AttributeException(
						"Cannot set RoomAttribute ["
								+ name
								+ "].  This Attribute must be an Object of type Long or able to be built as a Long but was instead ["
								+ value.getClass() + "] with a String value of ["
								+ value.toString() + "].");
			}

			// The value must be -1 or more: -1 passes and -2 is rejected.
			if (maxClientsValue.longValue() < -1) {

				throw new AttributeException("Cannot set RoomAttribute ["
						+ name + "].  This Attribute must be >= -1");

			}
		} else if (Integer.class == intendedClass) {
			Integer intValue = null;

			// Attempt to build an Integer from the value
			if (value instanceof Integer) {
				intValue = (Integer) value;
			} else if (value instanceof String) {
				try {
					intValue = new Integer(value.toString());
					value = intValue;
				} catch (NumberFormatException e) {
					throw new AttributeException(
							"Cannot set RoomAttribute ["
									+ name
									+ "].  This Attribute must be an Object of type Integer or able to be built as a Integer but was instead ["
									+ value.getClass()
									+ "] with a String value of ["
									+ value.toString()
									+ "].");
				}
			} else {
				throw new AttributeException(
						"Cannot set RoomAttribute ["
								+ name
								+ "].  This Attribute must be an Object of type Integer or able to be built as a Integer but was instead ["
								+ value.getClass() + "] with a String value of ["
								+ value.toString() + "].");
			}

			// The same lower bound applies to Integer values: -1 passes and -2 is rejected.
			if (intValue.intValue() < -1) {

				throw new AttributeException("Cannot set RoomAttribute ["
						+ name + "].  This Attribute must be >= -1");

			}
		} else if (Boolean.class == intendedClass) {
			// Valid value formats are Objects instance of Boolean,
			// or Strings such as "true" or "TRUE" etc.

			Boolean booleanValue = null;

			// Attempt to build a Boolean from the value
			if (value instanceof Boolean) {
				booleanValue = (Boolean) value;
			} else if (value instanceof String) {
				try {
					// Boolean.valueOf gives true only for "true" in any letter case. Every other
					// string, such as "yes" or "1", becomes false rather than being rejected.
					booleanValue = Boolean.valueOf(value.toString());
					value = booleanValue;
				} catch (NumberFormatException e) {
					throw new AttributeException(
							"Cannot set RoomAttribute ["
									+ name
									+ "].  This Attribute must be an Object of type Boolean or able to be built as a Boolean but was instead ["
									+ value.getClass()
									+ "] with a String value of ["
									+ value.toString()
									+ "].");
				}
			} else {
				throw new AttributeException(
						"Cannot set RoomAttribute ["
								+ name
								+ "].  This Attribute must be an Object of type Boolean or able to be built as a Boolean but was instead ["
								+ value.getClass() + "] with a String value of ["
								+ value.toString() + "].");
			}
		}
		return value;
	}

	@Override
	public void onChangeAttribute(Attribute attribute) {
		// Send updates about the new attribute, if necessary
		if (m_isInitialized) {
			// No updates are sent before the room is initialized. The ATTRIBUTE_CHANGED event and
			// the cluster sync below still run.
			UPCMessage out = null;

			// If the attribute contains the shared flag (4), send it out to
			// occupants
			if ((attribute.getFlags() & Attribute.FLAG_SHARED) != 0) {
				if (!((ClientSet) updateLevelHandlers
						.get(UpdateLevel.ROOM_SHARED_ATTRIBUTES)).isEmpty()) {
					out = new UPCMessage(UPCMethod.S2C_ROOM_ATTR_UPDATE.id);
					out.addArg(qualifiedID, true);
					// The second argument is the client ID of the request being handled, or ""
					// when the change did not come from a request.
					Request cmd = server.getCurrentRequest();
					out
							.addArg((cmd == null) ? ""
									: cmd.getClient().getClientID());
					out.addArg(attribute.getName(), true);
					out.addArg(attribute.nullSafeGetValue(), true);
					((ClientSet) updateLevelHandlers
							.get(UpdateLevel.ROOM_SHARED_ATTRIBUTES)).sendToAll(out,
							null);
				}
			}
			if (!((ClientSet) updateLevelHandlers
					.get(UpdateLevel.ALL_ROOM_ATTRIBUTES)).isEmpty()) {
				// Room attributes get broadcast even if they're not shared
				if (out == null) {
					// The message built for the shared level is reused when it exists, so both
					// levels get the same message.
					out = new UPCMessage(UPCMethod.S2C_ROOM_ATTR_UPDATE.id);
					out.addArg(qualifiedID, true);
					Request cmd = server.getCurrentRequest();
					out
							.addArg((cmd == null) ? ""
									: cmd.getClient().getClientID());
					out.addArg(attribute.getName(), true);
					out.addArg(attribute.nullSafeGetValue(), true);
				}
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.ALL_ROOM_ATTRIBUTES)).sendToAll(out, null);
			}
		}

		// Dispatch as an event, syncing the attribute to the cluster, if
		// the change did not come from a remote node.
		dispatchEvent("ATTRIBUTE_CHANGED", EventFactory.createRoomEvent(this, null, null, attribute));
		// Only local changes are sent to the cluster. A remote attribute has its flag cleared
		// after this one delivery, so a later local change to the same object is synced again.
		if (!attribute.isRemote()) {
			dispatchRemoteEvent("REMOTE_ROOM_ATTRIBUTE_SET", EventFactory.createRemoteRoomEvent(
					server.getClusterManager().getNodeID(), qualifiedID, null, attribute));
		} else {
			// Reset the remote flag so we don't resend the attr.
			attribute.setIsRemote(false);
		}
	}

	@Override
	public void onRemoveAttribute(Attribute attribute) {
		// (If necessary,) send updates about the removed attribute

		UPCMessage out = null;
		// If the attribute contains the shared flag (4) then send it out to
		// occupants
		if ((attribute.getFlags() & Attribute.FLAG_SHARED) != 0
				&& m_isInitialized
				&& !((ClientSet) updateLevelHandlers
						.get(UpdateLevel.ROOM_SHARED_ATTRIBUTES)).isEmpty()) {

			out = new UPCMessage(UPCMethod.S2C_ROOM_ATTR_REMOVED.id);

			out.addArg(qualifiedID, true); // Arg 0 - room id

			// Arg 1 - the clientid of the client who initiated the removal
			Request cmd = server.getCurrentRequest();
			// The removing client is named only when the current request is C2S_SET_ROOM_ATTR for
			// this attribute name, and either its third argument equals the attribute's value or
			// the attribute has flag 0x100. Otherwise the second argument is "".
			boolean removedByThisRequest = (cmd != null)
					&& UPCMethod.C2S_SET_ROOM_ATTR.id.equals(cmd
							.getUPCMessage().getMethod())
					&& cmd.getUPCMessage().getArgText(1).equals(
							attribute.getName())
					&& (cmd.getUPCMessage().getArgText(2).equals(attribute
							.getValue()) || (attribute.getFlags() & Attribute.FLAG_EVALUATE) != 0);

			out.addArg((removedByThisRequest) ? cmd.getClient().getClientID()
					: "");
			out.addArg(attribute.getName(), true);
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.ROOM_SHARED_ATTRIBUTES)).sendToAll(out, null);

		}// End if( send notifications )

		// Room attributes get broadcast even if they're not shared
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.ALL_ROOM_ATTRIBUTES)).isEmpty()) {
			if (out == null) {
				out = new UPCMessage(UPCMethod.S2C_ROOM_ATTR_REMOVED.id);
				out.addArg(qualifiedID, true);
				// Arg 1 - the clientid of the client who initiated the removal
				Request cmd = server.getCurrentRequest();
				boolean removedByThisRequest = (cmd != null)
						&& UPCMethod.C2S_SET_ROOM_ATTR.id.equals(cmd
								.getUPCMessage().getMethod())
						&& cmd.getUPCMessage().getArgText(1).equals(
								attribute.getName())
						&& (cmd.getUPCMessage().getArgText(2).equals(attribute
								.getValue()) || (attribute.getFlags() & Attribute.FLAG_EVALUATE) != 0);

				out.addArg((removedByThisRequest) ? cmd.getClient()
						.getClientID() : "");
				out.addArg(attribute.getName(), true);
			}

			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.ALL_ROOM_ATTRIBUTES)).sendToAll(out, null);
		}

		// Dispatch as an event, syncing the removal to the cluster, if
		// the removal did not come from a remote node
		dispatchEvent("ATTRIBUTE_REMOVED", EventFactory.createRoomEvent(this, null, null, attribute));
		if (!attribute.isRemote()) {
			dispatchRemoteEvent("REMOTE_ROOM_ATTRIBUTE_REMOVED", EventFactory.createRemoteRoomEvent(
					server.getClusterManager().getNodeID(), qualifiedID, null, attribute));
		}
	}

	public void notifyOccupantLoginLogoff(LocalClient client,
			UserAccount userAccount) {
		// Send a message containing the client, occupancy type, room name,
		// and the account's attributes to the OCCUPANT_LOGIN_LOGOFF level.
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).isEmpty()) {
			// userAccount is dereferenced whenever this level has listeners, so callers must pass
			// a non-null account.
			LoggedInMessageBuilder loginLogoff = new LoggedInMessageBuilder(
					Occupancy.OCCUPANT, client.getClientID(),
					client.getUserID(), qualifiedID, userAccount
							.serializeAttributeMap(), // Global scope
					userAccount.serializeAttributesInScope(qualifiedID)); // Room
																			// scope
			Set onLevelHandlers = ((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).getClients();
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).getLock().readLock()
					.lock();
			try {
				for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
					LocalClient client_l = (LocalClient) it.next();
					client_l.send(loginLogoff
							.buildMessage(client_l));
				}
			} finally {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).getLock().readLock()
						.unlock();
			}
		}
	}

	public void sendOccupantLoginMessage(LocalClient from, UPCMessage message) {
		// Broadcast message to all Clients in this room at an appropriate Update
		// Level
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).isEmpty()) {
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OCCUPANT_LOGIN_LOGOFF)).sendToAllExcept(from, message,
					null);
		}
	}

	public void sendAttributeUpdateToOccupants(UPCMessage message,
			LocalClient from, boolean global, Attribute setAttr) {

		// Updates come only from current occupants. Global attributes go to the global level only.
		// Room-scoped ones are also sent to the cluster when the room syncs clients, the attribute
		// is local and the sender is logged in.
		if (occupants.contains(from)) {
			if (global
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES)).sendToAllExcept(
						from, message, null);

			} else if (!global
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES)).sendToAllExcept(
						from, message, null);

				// Propagate the attribute set to the cluster, if necessary
				if (syncClients && !setAttr.isRemote() && from.isLoggedIn()) {
					Map properties = new HashMap();
					properties.put("PROP_USER_ID", from
							.getUserID());
					dispatchRemoteEvent("REMOTE_CLIENT_ATTRIBUTE_SET", EventFactory.createRemoteRoomEvent(
							server.getClusterManager().getNodeID(),
							qualifiedID, properties, setAttr));
				}
			}
		}
	}

	public void sendOccupantMessage(UPCMessage message, LocalClient from,
			boolean rebroadcast) {
		if (occupants.contains(from)) {
			// rebroadcast picks the global-attributes level and otherwise the room-attributes
			// level. Only an occupant's messages are relayed.
			if (rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES)).sendToAllExcept(
						from, message, null);

			} else if (!rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES)).sendToAllExcept(
						from, message, null);
			}
		}
	}

	public void notifyObserverLoginLogoff(LocalClient client,
			UserAccount userAccount) {
		// Send a message containing the client, occupancy type, room name,
		// and the account's attributes to the OBSERVER_LOGIN_LOGOFF level.
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).isEmpty()) {
			LoggedInMessageBuilder loginLogoff = new LoggedInMessageBuilder(
					Occupancy.OBSERVER, client.getClientID(),
					client.getUserID(), qualifiedID, userAccount
							.serializeAttributeMap(), // Global scope
					userAccount.serializeAttributesInScope(qualifiedID)); // Room
																			// scope
			Set onLevelHandlers = ((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).getClients();
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).getLock().readLock()
					.lock();
			try {
				for (Iterator it = onLevelHandlers.iterator(); it.hasNext();) {
					LocalClient client_l = (LocalClient) it.next();
					client_l.send(loginLogoff
							.buildMessage(client_l));
				}
			} finally {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).getLock().readLock()
						.unlock();
			}
		}
	}

	public void sendObserverLoginMessage(LocalClient from, UPCMessage message) {
		if (!((ClientSet) updateLevelHandlers
				.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).isEmpty())
			((ClientSet) updateLevelHandlers
					.get(UpdateLevel.OBSERVER_LOGIN_LOGOFF)).sendToAllExcept(from, message,
					null);
	}

	public void sendObserverAttributeMessage(UPCMessage message,
			LocalClient from, boolean rebroadcast) {
		if (observers.contains(from)) {
			// These messages follow the same rule, but for observers and the observer levels.
			if (rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES)).sendToAllExcept(
						from, message, null);
			} else if (!rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES)).sendToAllExcept(
						from, message, null);
			}
		}
	}

	public void sendObserverSharedMessage(UPCMessage message,
			LocalClient from, boolean rebroadcast) {
		if (observers.contains(from)) {
			if (rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES)).sendToAllExcept(
						from, message, null);
			} else if (!rebroadcast
					&& !((ClientSet) updateLevelHandlers
							.get(UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES))
							.isEmpty()) {
				((ClientSet) updateLevelHandlers
						.get(UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES)).sendToAllExcept(
						from, message, null);
			}
		}
	}

	/*------------------------------------------------------------------------*/
	/*--- AttributeHolder ---------------------------------------------------*/
	/*------------------------------------------------------------------------*/

	@Override
	public Object getAttributeValue(String name) {
		return attributeStore.getAttributeValue(name);
	}

	@Override
	public Object getAttributeValue(String name, String scope) {
		return attributeStore.getAttributeValue(name, scope);
	}

	@Override
	public Attribute getAttribute(String name) {
		return attributeStore.getAttribute(name);
	}

	@Override
	public Attribute getAttribute(String name, String scope) {
		return attributeStore.getAttribute(name, scope);
	}

	@Override
	public List getAttributes() {
		return attributeStore.getAttributes();
	}

	@Override
	public Map getAttributesByScope() {
		return attributeStore.getAttributesByScope();
	}

	@Override
	public List getAttributes(String scope, int flags) {
		return attributeStore.getAttributes(scope, flags);
	}

	@Override
	public void removeAttribute(String name) {
		try {
			attributeStore.removeAttribute(name);
		} catch (AttributeException e) {
			log.error("Cold not remove attribute [" + name
					+ "] in global scope from room [" + qualifiedID + "].", e);
		}
	}

	@Override
	public void removeAttribute(String name, String scope) {
		try {
			attributeStore.removeAttribute(name, scope);
		} catch (AttributeException e) {
			log.error("Cold not remove attribute [" + name + "] in scope ["
					+ scope + "] from room [" + qualifiedID + "].", e);
		}
	}

	/*------------------------------------------------------------------------*/
	/*--- Room Programmer API ------------------------------------------------*/
	/*------------------------------------------------------------------------*/
	@Override
	public void shutdownRoom() {
		shutdown();
	}

	public int getIdleTimeoutMinutes() {
		return idleTimeoutMinutes;
	}

	public void setIdleTimeoutMinutes(int idleTimeoutMinutes) {
		this.idleTimeoutMinutes = idleTimeoutMinutes;
	}

	/*
	 * Builds an S2C_ROOM_SNAPSHOT message. Arguments: the request ID, the room
	 * ID, the occupant count, the observer count and the room attributes,
	 * followed for each occupant and observer by its client ID, user ID,
	 * "0" (occupant) or "1" (observer), its global attributes and its room
	 * attributes. Arguments not covered by the update level are left blank.
	 * Attributes are joined with "|".
	 */
	public UPCMessage buildSnapshot(String requestID, Integer updateLevel) {
		// Use the given update level, or the room's maximum update level
		int levels = updateLevel == null ? maxUpdateLevel.intValue() : updateLevel.intValue();

		// Builds the snapshot described above. A null updateLevel uses maxUpdateLevel, which is
		// set only through _MAX_UL. The snapshot therefore needs onStart or a persisted _MAX_UL to
		// have run first.
		UPCMessage out = new UPCMessage(UPCMethod.S2C_ROOM_SNAPSHOT.id);
		out.addArg(requestID);
		out.addArg(qualifiedID, true);

		// Deliver occupant count, if necessary
		if ((levels & UpdateLevel.OCCUPANT_COUNT.bit) != 0) {
			out.addArg(occupants.size());
		} else {
			out.addArg("");
		}

		// Deliver observer count, if necessary
		if ((levels & UpdateLevel.OBSERVER_COUNT.bit) != 0) {
			out.addArg(observers.size());
		} else {
			out.addArg("");
		}

		// Deliver room attributes, if necessary
		Attribute attribute;
		StringBuilder attribTxt = new StringBuilder(256);
		// ALL_ROOM_ATTRIBUTES takes precedence: every room attribute (flags 0) is sent.
		// ROOM_SHARED_ATTRIBUTES alone limits the list to attributes with flag 4. Room attributes
		// are pairs, for example "a|1|b|2".
		if ((levels & UpdateLevel.ALL_ROOM_ATTRIBUTES.bit) != 0) {
			List attribs = getAttributes(null, Attribute.FLAG_IGNORE);
			for (int i = 0; i < attribs.size(); i++) {
				attribute = (Attribute) attribs.get(i);
				attribTxt.append(attribute.getName()).append("|").append(
						attribute.nullSafeGetValue());
				// A separator is added only between entries, so there is never a trailing "|".
				if (i < (attribs.size() - 1))
					attribTxt.append("|");
			}
			out.addArg(attribTxt.toString());
		} else if ((levels & UpdateLevel.ROOM_SHARED_ATTRIBUTES.bit) != 0) {
			List attribs = getAttributes(null, Attribute.FLAG_SHARED);
			for (int i = 0; i < attribs.size(); i++) {
				attribute = (Attribute) attribs.get(i);
				attribTxt.append(attribute.getName()).append("|").append(
						attribute.nullSafeGetValue());
				if (i < (attribs.size() - 1))
					attribTxt.append("|");
			}
			out.addArg(attribTxt.toString(), true);
		} else {
			out.addArg("");
		}

		LocalClient occupant;
		// Deliver occupants, if necessary
		if ((levels & UpdateLevel.OCCUPANT_LIST.bit) != 0) {
			synchronized (occupants) {
				for (Iterator it = occupants.iterator(); it.hasNext();) {
					occupant = (LocalClient) it.next();
					UserAccount userAccount = (UserAccount) occupant.getAccount();
					// Append ClientID
					out.addArg(occupant.getClientID());

					// Append UserID
					out.addArg(occupant.getUserID());

					// Append occupant status
					out.addArg("0");

					// Add global attributes, if necessary
					if ((levels & UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit) != 0) {
						List attribs = occupant.getAttributes("", Attribute.FLAG_SHARED);
						// attribTxt is reused, so it must be emptied before each client's field.
						attribTxt.delete(0, attribTxt.length());
						for (int i = 0; i < attribs.size(); i++) {
							attribute = (Attribute) attribs.get(i);
							attribTxt.append(attribute.getName()).append("|")
									.append(attribute.nullSafeGetValue())
									.append("|")
									.append(attribute.getFlags());
							if (i < (attribs.size() - 1))
								attribTxt.append("|");
						}
						if (userAccount != null) {
							List attribsAccount = userAccount.getAttributes(
									"", Attribute.FLAG_SHARED);
							// Client attributes are written as name|value|flags. The client and
							// account lists are joined by "|" only when both are non-empty.
							// Example: a client with a=1 (flags 4) and an account with b=2 (flags
							// 6) gives "a|1|4|b|2|6".
							if (!(attribs.isEmpty() || attribsAccount.isEmpty()))
								attribTxt.append("|");
							for (int i = 0; i < attribsAccount.size(); i++) {
								attribute = (Attribute) attribsAccount.get(i);
								attribTxt.append(attribute.getName()).append("|")
										.append(attribute.nullSafeGetValue())
										.append("|")
										.append(attribute.getFlags());
								if (i < (attribsAccount.size() - 1))
									attribTxt.append("|");
							}
						}
						out.addArg(attribTxt.toString(), true);
					} else {
						out.addArg("");
					}

					// Add room attributes, if necessary
					if ((levels & UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit) != 0) {
						List attribs = occupant.getAttributes(qualifiedID, Attribute.FLAG_SHARED);
						attribTxt.delete(0, attribTxt.length());
						for (int i = 0; i < attribs.size(); i++) {
							attribute = (Attribute) attribs.get(i);
							attribTxt.append(attribute.getName()).append("|")
									.append(attribute.nullSafeGetValue())
									.append("|")
									.append(attribute.getFlags());
							if (i < (attribs.size() - 1))
								attribTxt.append("|");
						}
						if (userAccount != null) {
							List attribsAccount = userAccount.getAttributes(
									qualifiedID, Attribute.FLAG_SHARED);
							if (!(attribs.isEmpty() || attribsAccount.isEmpty()))
								attribTxt.append("|");
							for (int i = 0; i < attribsAccount.size(); i++) {
								attribute = (Attribute) attribsAccount.get(i);
								attribTxt.append(attribute.getName()).append("|")
										.append(attribute.nullSafeGetValue())
										.append("|")
										.append(attribute.getFlags());
								if (i < (attribsAccount.size() - 1))
									attribTxt.append("|");
							}
						}
						out.addArg(attribTxt.toString(), true);
					} else {
						out.addArg("");
					}
				}
			}// End sync(occupants)
		}// End if(willReceiveOccupantList)

		// Deliver observers, if necessary
		if ((levels & UpdateLevel.OBSERVER_LIST.bit) != 0) {
			List attribsGlobal, attribsRoom;

			synchronized (observers) {
				for (Iterator it = observers.iterator(); it.hasNext();) {
					LocalClient observer = (LocalClient) it.next();
					UserAccount userAccount = (UserAccount) observer.getAccount();
					// Both lists are fetched for every observer, even when the level bits leave
					// one of the fields blank.
					attribsGlobal = observer.getAttributes("", Attribute.FLAG_SHARED);
					attribsRoom = observer.getAttributes(qualifiedID, Attribute.FLAG_SHARED);

					// Append ClientID
					out.addArg(observer.getClientID());

					// Append UserID
					out.addArg(observer.getUserID());

					// Append observer status
					out.addArg("1");

					// Add global attributes, if necessary
					if ((levels & UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit) != 0) {
						attribTxt.delete(0, attribTxt.length());
						for (int i = 0; i < attribsGlobal.size(); i++) {
							attribute = (Attribute) attribsGlobal.get(i);
							attribTxt.append(attribute.getName()).append("|")
									.append(attribute.nullSafeGetValue())
									.append("|")
									.append(attribute.getFlags());
							if (i < (attribsGlobal.size() - 1))
								attribTxt.append("|");
						}
						if (userAccount != null) {
							List attribsAccount = userAccount.getAttributes(
									"", Attribute.FLAG_SHARED);
							if (!(attribsGlobal.isEmpty() || attribsAccount
									.isEmpty()))
								attribTxt.append("|");
							for (int i = 0; i < attribsAccount.size(); i++) {
								attribute = (Attribute) attribsAccount.get(i);
								attribTxt.append(attribute.getName()).append("|")
										.append(attribute.nullSafeGetValue())
										.append("|")
										.append(attribute.getFlags());
								if (i < (attribsAccount.size() - 1))
									attribTxt.append("|");
							}
						}
						out.addArg(attribTxt.toString(), true);
					} else {
						out.addArg("");
					}

					// Add room attributes, if necessary
					if ((levels & UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit) != 0) {
						attribTxt.delete(0, attribTxt.length());
						for (int i = 0; i < attribsRoom.size(); i++) {
							attribute = (Attribute) attribsRoom.get(i);
							attribTxt.append(attribute.getName()).append("|")
									.append(attribute.nullSafeGetValue())
									.append("|")
									.append(attribute.getFlags());
							if (i < (attribsRoom.size() - 1))
								attribTxt.append("|");
						}
						if (userAccount != null) {
							List attribsAccount = userAccount.getAttributes(
									qualifiedID, Attribute.FLAG_SHARED);
							if (!(attribsRoom.isEmpty() || attribsAccount
									.isEmpty()))
								attribTxt.append("|");
							for (int i = 0; i < attribsAccount.size(); i++) {
								attribute = (Attribute) attribsAccount.get(i);
								attribTxt.append(attribute.getName()).append("|")
										.append(attribute.nullSafeGetValue())
										.append("|")
										.append(attribute.getFlags());
								if (i < (attribsAccount.size() - 1))
									attribTxt.append("|");
							}
						}
						out.addArg(attribTxt.toString(), true);
					} else {
						out.addArg("");
					}
				}
			}// End sync(observers)
		}// End if(willReceiveObserverList)
		return out;
	}

	/**
	 * Sets the update levels of a client, and handles removing and adding the client
	 * from the relevant update-level listener lists.
	 * @param levelMask
	 * @param client
	 */
	public void updateClientLevels(int levelMask, LocalClient client) {
		//Client must be in the this room
		if (containsClient(client) || containsObserver(client)) {
			// Remove from levels
			dropClientFromLevels(client);

			//Add to levels
			for (Iterator levelsIt = updateLevelHandlers.keySet().iterator(); levelsIt.hasNext();) {
				UpdateLevel level = (UpdateLevel) levelsIt.next();
				// The client is added to each registry whose bit is set in levelMask. Example: a
				// mask of OCCUPANT_COUNT.bit | OCCUPANT_LIST.bit registers the client with exactly
				// those two registries.
				if ((level.bit & levelMask) != 0) {
					((ClientSet) updateLevelHandlers.get(level)).addClient(client);
				}
			}
			// The snapshot carries an empty request ID and follows the new mask, not the room's
			// maximum.
			client.send(buildSnapshot("", Integer.valueOf(levelMask)));
		}
	}

	/**
	 * Removes the specified Client from all update level listener lists.
	 * 
	 * @param client
	 *            The client to remove.
	 */
	public void dropClientFromLevels(LocalClient client) {
		// The client is removed from every registry, whichever role it had.
		for (Iterator levelsIt = updateLevelHandlers.values().iterator(); levelsIt.hasNext();)
			((ClientSet) levelsIt.next()).removeClient(client);
	}

	/**
	 * Dispatches a MODULE_MESSAGE RoomEvent containing the ServerMessage
	 * supplied.
	 * 
	 * @param serverMessage
	 *            the ServerMessage that should be dispatched with the event
	 * @param client
	 *            The client (if any) that sent the message.
	 */
	public void dispatchModuleMessage(ServerMessage serverMessage, Client client) {
		dispatchEvent("MODULE_MESSAGE", EventFactory.createRoomEvent(this, client,
				serverMessage));
	}

	/*--- Cluster event handling (begin) --------------------------------------*/
	public void onAddSlaveRoom(RemoteRoomEvent addSlave) {
		synchronized (slaveRooms) {
			slaveRooms.put(addSlave.getNodeID(), new Counter());
		}
	}

	public void onRemoveSlaveRoom(RemoteRoomEvent removeSlave) {
		synchronized (slaveRooms) {
			slaveRooms.remove(removeSlave.getNodeID());
		}
	}

	public void onSlaveNumOccupantsChanged(RemoteRoomEvent event) {
		// An update from a node without a counter is ignored, so ADD_SLAVE_ROOM must arrive first.
		synchronized (slaveRooms) {
			Counter counter = (Counter) slaveRooms.get(event.getNodeID());
			if (counter != null)
				counter.setValue(((Integer) event.getProperty("PROP_NUM_OCCUPANTS"))
						.intValue());
		}
	}

	public void onClusterNumOccupantsChanged(RemoteRoomEvent event) {
		// On a slave, this is the only place clusterOccupants is written: it holds the master's
		// total.
		this.clusterOccupants = ((Integer) event.getProperty("PROP_NUM_OCCUPANTS")).intValue();
	}

	public void handleRemoteClientAdded(RemoteRoomEvent event) {
		// The master registers and joins the client, then passes the event on to all nodes even
		// when the client was not found. A slave skips the events it sent itself, which come back
		// to it from the master.
		if (clusterRole == ClusterRole.MASTER) {
			// Register the remote client with the gateway
			((GatewayConnector) server
					.getGateway("RemoteClientGateway")).handleRoomEvent(event);

			// Obtain the remote client and join the room
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());

				// Set the client's attributes, marked as remote
				DefaultAttribute attribute;
				for (Iterator attributes = ((List) event
						.getProperty("PROP_ATTRIBUTES")).iterator(); attributes.hasNext();) {
					attribute = (DefaultAttribute) attributes.next();
					// Attributes are marked remote so that storing them does not send them back to
					// the cluster.
					attribute.setIsRemote(true);
					client.putAttribute(attribute);
				}

				// Join the room server-side
				try {
					// The join uses the room's own password, so any password check inside joinRoom
					// passes for room members.
					client.joinRoom(qualifiedID, getAttribute("_PASSWORD").nullSafeGetValue());
				} catch (RoomNotFoundException e) {
					log.error("Tried to add client to room but not found.", e);
				}
			} catch (ClientNotFoundException e) {
				log.error("Tried to add remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}

			// Rebroadcast
			dispatchRemoteEvent("REMOTE_CIENT_ADDED", event);
		} else if (clusterRole == ClusterRole.SLAVE) {
			// Return if the call originated on this slave node
			if (server.getClusterManager().getNodeID().equals(event.getNodeID()))
				return;

			// Register the remote client with the gateway
			((GatewayConnector) server
					.getGateway("RemoteClientGateway")).handleRoomEvent(event);

			// Obtain the remote client and join the room
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());

				// Set the client's attributes, marked as remote
				DefaultAttribute attribute;
				for (Iterator attributes = ((List) event
						.getProperty("PROP_ATTRIBUTES")).iterator(); attributes.hasNext();) {
					attribute = (DefaultAttribute) attributes.next();
					attribute.setIsRemote(true);
					client.putAttribute(attribute);
				}

				// Join the room server-side
				try {
					String status = client.joinRoom(qualifiedID, getAttribute("_PASSWORD").nullSafeGetValue());
					if (!"SUCCESS".equals(status))
						log.error("Remote client could not join room [" + qualifiedID
								+ "]. Status [" + status + "].");
				} catch (RoomNotFoundException e) {
					log.error("Tried to add client to room but not found.", e);
				}
			} catch (ClientNotFoundException e) {
				log.error("Tried to add remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}
		}
	}

	public void handleRemoteClientRemoved(RemoteRoomEvent event) {
		if (clusterRole == ClusterRole.MASTER) {
			// Remove the client
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());
				// The remote client is shut down completely, not just removed from this room.
				client.shutdown();
			} catch (ClientNotFoundException e) {
				log.error("Tried to remove remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}

			dispatchRemoteEvent("REMOTE_CIENT_REMOVED", event);
		} else if (clusterRole == ClusterRole.SLAVE) {
			// Return if the call originated on this slave node
			if (server.getClusterManager().getNodeID().equals(event.getNodeID()))
				return;

			// Remove the client
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());
				client.shutdown();
			} catch (ClientNotFoundException e) {
				log.error("Tried to remove remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}
		}
	}

	public void handleRemoteClientAttributeSet(RemoteRoomEvent event) {
		// The remote flag is set before any node stores the attribute, so storing it does not echo
		// it back.
		event.getAttribute().setIsRemote(true);
		if (clusterRole == ClusterRole.MASTER) {
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());
				client.putAttribute(event.getAttribute());
			} catch (ClientNotFoundException e) {
				log.error("Tried to set attribute on remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}

			// Re-broadcast
			dispatchRemoteEvent("REMOTE_CLIENT_ATTRIBUTE_SET", event);
		} else if (clusterRole == ClusterRole.SLAVE) {
			// Return if the call originated on this slave node
			if (server.getClusterManager().getNodeID().equals(event.getNodeID()))
				return;

			// Set the attribute on the client
			try {
				LocalClient client = server.getLoggedInClient(event
						.getProperty("PROP_USER_ID").toString());
				client.putAttribute(event.getAttribute());
			} catch (ClientNotFoundException e) {
				log.error("Tried to set attribute on remote client ["
						+ event.getProperty("PROP_USER_ID").toString()
						+ "] but not found.", e);
			}
		}
	}

	public void handleRemoteRoomAttributeRemoved(RemoteRoomEvent event) {
		// The master removes the attribute and passes the event on. A slave ignores its own events
		// and otherwise removes the attribute without passing it on.
		if (clusterRole == ClusterRole.MASTER) {
			removeAttribute(event.getAttribute().getName(), event.getAttribute().getScope());

			// Re-broadcast
			dispatchRemoteEvent("REMOTE_ROOM_ATTRIBUTE_REMOVED", event);
		} else if (clusterRole == ClusterRole.SLAVE) {
			// Return if the call originated on this slave node
			if (server.getClusterManager().getNodeID().equals(event.getNodeID()))
				return;

			// Remove the attribute - DO NOT re-broadcast
			removeAttribute(event.getAttribute().getName(), event.getAttribute().getScope());
		}
	}

	public void handleRemoteRoomAttributeSet(RemoteRoomEvent event) {
		// Marking the attribute remote stops onChangeAttribute from sending it to the cluster
		// again. The master passes it on explicitly instead.
		event.getAttribute().setIsRemote(true);
		if (clusterRole == ClusterRole.MASTER) {
			// Set the attribute
			applyAttributeChange(event.getAttribute());

			// Re-broadcast
			dispatchRemoteEvent("REMOTE_ROOM_ATTRIBUTE_SET", event);
		} else if (clusterRole == ClusterRole.SLAVE) {
			// Return if the call originated on this slave node
			if (server.getClusterManager().getNodeID().equals(event.getNodeID()))
				return;

			// Set the attribute - DO NOT re-broadcast
			applyAttributeChange(event.getAttribute());
		}
	}

	/*--- Cluster event handling (end) ----------------------------------------*/

	@Override
	public String toString() {
		return qualifiedID;
	}

	/*------------------------------------------------------------------------*/
	/*--- EventProducer ------------------------------------------------------*/
	/*------------------------------------------------------------------------*/
	@Override
	public boolean onInit(InitContext initContext) {
		return initializeRoom((RoomDefContext) initContext);
	}

	/**
	 * Creates the room's state, loads persisted attributes, fires INITIALIZED and registers the
	 * cluster listeners for its role. It always returns true, even when loading fails.
	 */
	public boolean initializeRoom(RoomDefContext roomContext) {

		this.context = roomContext;
		creationTime = System.currentTimeMillis();

		roomUpdateMessage = new JoinedRoomMessage(qualifiedID);

		// A registry exists for every UpdateLevel, so later lookups by level never find a missing
		// entry.
		updateLevelHandlers = new HashMap();
		UpdateLevel[] levels = UpdateLevel.values();
		for (int i = 0; i < levels.length; i++)
			updateLevelHandlers.put(levels[i], new ClientSet());

		// The sets and registries are created before persisted attributes load and before
		// INITIALIZED goes out, so listeners find them in place.
		this.occupants = new HashSet();
		this.observers = new HashSet();

		// Load the persisted room's Attributes into this room's attribute
		// store, if the room has a persisted room ID
		if (roomContext.getRoomDef().getRoomID() != null) {
			// A persistence failure is logged, and the room goes on without its stored attributes.
			try {
				server.getPersistenceManager().loadRoomAttributes(this);
			} catch (DatasourceException e) {
				log.error("Could not load room attributes for room ["
						+ qualifiedID + "].", e);
			}
		}

		// Dispatch an initialized event
		dispatchEvent("INITIALIZED", EventFactory.createRoomEvent(this, null, null));

		// Add rebroadcaster EventListeners if necessary
		switch (clusterRole) {
		case MASTER:
			// slaveRooms exists only on a master, and only the master branch of
			// publishOccupantCount uses it.
			this.slaveRooms = new HashMap();
			addRemoteEventListener("SLAVE_NUM_OCCUPANTS_CHANGED", this,
					"onSlaveNumOccupantsChanged");
			addRemoteEventListener("ADD_SLAVE_ROOM", this, "onAddSlaveRoom");
			addRemoteEventListener("REMOVE_SLAVE_ROOM", this, "onRemoveSlaveRoom");
			break;
		case SLAVE:
			addRemoteEventListener("CLUSTER_NUM_OCCUPANTS_CHANGED", this,
					"onClusterNumOccupantsChanged");
			break;
		default:
			// Do nothing
			break;
		}

		// Add common rebroadcaster EventListeners
		addRemoteEventListener("REMOTE_CIENT_ADDED", this, "handleRemoteClientAdded");
		addRemoteEventListener("REMOTE_CIENT_REMOVED", this, "handleRemoteClientRemoved");
		addRemoteEventListener("REMOTE_ROOM_ATTRIBUTE_SET", this, "handleRemoteRoomAttributeSet");
		addRemoteEventListener("REMOTE_ROOM_ATTRIBUTE_REMOVED", this, "handleRemoteRoomAttributeRemoved");
		addRemoteEventListener("REMOTE_CLIENT_ATTRIBUTE_SET", this, "handleRemoteClientAttributeSet");

		// Get the client sync setting
		if (getAttributeValue("CLUSTER_SYNC_ROOM") != null)
			syncClients = Boolean.parseBoolean(String.valueOf(getAttributeValue("CLUSTER_SYNC_ROOM")));
		// syncClients stays false unless CLUSTER_SYNC_ROOM is present. It is read after the
		// persisted attributes load, so a stored value takes effect.
		log.info("Room [" + qualifiedID + "] client syncing [" + syncClients + "].");

		if (log.isDebugEnabled())
			log.info("Room [" + qualifiedID + "] initialized.");

		return true;
	}

	/*------------------------------------------------------------------------*/
	/*--- Runnable -----------------------------------------------------------*/
	/*------------------------------------------------------------------------*/

	/**
	 * Sets the reserved attributes that the room does not have yet.
	 */
	@Override
	public void onStart() {
		// Add the reserved attributes, if missing
		if (getAttribute("_MAX_CLIENTS", "") == null) {
			// Each reserved attribute is set only when missing, so values that were defined or
			// persisted are kept. _MAX_CLIENTS defaults to -1, meaning no limit, and is shared
			// (flag 4).
			try {
				setAttribute("_MAX_CLIENTS", new Long(-1), "",
						Attribute.FLAG_SHARED);
			} catch (AttributeException e) {
				log.error("Unable to set reserved attribute.", e);
			}
		}

		if (getAttribute("_DIE_ON_EMPTY", "") == null) {
			try {
				setAttribute("_DIE_ON_EMPTY", true, "",
						Attribute.FLAG_SHARED);
			} catch (AttributeException e) {
				log.error("Unable to set reserved attribute.", e);
			}
		}

		Attribute attr = getAttribute("_PASSWORD", "");
		if (attr == null) {
			try {
				// An empty password means joins and observations need none.
				setAttribute("_PASSWORD", "", "", Attribute.FLAG_NONE);
			} catch (AttributeException e) {
				log.error("Unable to set reserved attribute.", e);
			}
		}
		
		attr = getAttribute("_CLUSTER_TYPE", "");
		if (attr == null) {
			try {
				setAttribute("_CLUSTER_TYPE", "NONE", "", Attribute.FLAG_NONE);
			} catch (AttributeException e) {
				log.error("Unable to set reserved attribute.", e);
			}
		}

		if (getAttribute("_MAX_UL", "") == null) {
			try {
				// Setting _MAX_UL through setAttribute also sets maxUpdateLevel.
				setAttribute("_MAX_UL", UpdateLevel.NON_ADMIN_MAX_UPDATE_LEVEL, "", Attribute.FLAG_NONE);
			} catch (AttributeException e) {
				log.error("Unable to set reserved attribute.", e);
			}
		}

		if (log.isInfoEnabled())
			log.info("Room [" + qualifiedID + "] started.");
	}

	/**
	 * Stops the room by removing any clients from the room and stopping any
	 * observers. Unregisters the room's listeners and modules. Removes the
	 * room from the server and clears the room's state.
	 */
	@Override
	public void onShutdown() {
		// shutdownThread must be set before any client is removed. The removal guards in
		// removeOccupant and removeObserver then let only this thread through.
		if (log.isInfoEnabled())
			log.info("Room [" + qualifiedID + "] shutting down.");

		// Allow this thread to remove clients from the shut down room
		shutdownThread = Thread.currentThread();

		// Cancel the room's scheduled task
		if (roomHandler != null)
			roomHandler.cancel();

		// Remove occupants
		if (!occupants.isEmpty()) {
			try {
				LocalClient client = null;
				// The loop works on a clone, because leaveRoom removes entries from occupants
				// while it runs. Each client has its own try, so one failure does not stop the
				// others.
				for (Iterator it = ((HashSet) occupants.clone()).iterator(); it.hasNext();) {
					client = (LocalClient) it.next();

					// If the client is remote, just shut it down.
					if (client.isRemote()) {
						// Remote clients are shut down outright instead of leaving the room.
						client.shutdown();
					} else {
						try {
							client.leaveRoom(qualifiedID);
						} catch (Exception e) {
							log.error("Error removing client from room [" + qualifiedID + "]", e);
						}
					}
				}
			} catch (Exception e) {
				log.error("Error removing clients from room [" + qualifiedID + "]", e);
			}
		}

		// Stop all observers from observing this room
		if (!this.observers.isEmpty()) {
			try {
				LocalClient client = null;
				// Observers are also iterated from a clone, because stopping observation removes
				// them from observers.
				for (Iterator it = ((HashSet) observers.clone()).iterator(); it.hasNext();) {
					client = (LocalClient) it.next();
					try {
						client.stopObservingRoom(qualifiedID);
					} catch (Exception e) {
						log.error("Error stopping observeration of room [" + qualifiedID + "]", e);
					}
				}
			} catch (Exception e) {
				log.error("Error stopping observeration of room [" + qualifiedID + "]", e);
			}
		}

		// Remove the room from the server
		server.despawnRoom(qualifiedID);

		// Remove the rebroadcaster EventListeners
		switch (clusterRole) {
		case MASTER:
			removeRemoteEventListener("SLAVE_NUM_OCCUPANTS_CHANGED", this, "onSlaveNumOccupantsChanged");
			removeRemoteEventListener("ADD_SLAVE_ROOM", this, "onAddSlaveRoom");
			removeRemoteEventListener("REMOVE_SLAVE_ROOM", this, "onRemoveSlaveRoom");
			break;
		case SLAVE:
			removeRemoteEventListener("CLUSTER_NUM_OCCUPANTS_CHANGED", this, "onClusterNumOccupantsChanged");
			break;
		default:
			// Do nothing
			break;
		}

		// Remove common rebroadcaster EventListeners
		removeRemoteEventListener("REMOTE_CIENT_ADDED", this, "handleRemoteClientAdded");
		removeRemoteEventListener("REMOTE_CIENT_REMOVED", this, "handleRemoteClientRemoved");
		removeRemoteEventListener("REMOTE_ROOM_ATTRIBUTE_SET", this, "handleRemoteRoomAttributeSet");
		removeRemoteEventListener("REMOTE_ROOM_ATTRIBUTE_REMOVED", this, "handleRemoteRoomAttributeRemoved");
		removeRemoteEventListener("REMOTE_CLIENT_ATTRIBUTE_SET", this, "handleRemoteClientAttributeSet");

		// Shut down modules and remove their annotated listeners
		for (int i = 0; i < modules.length; i++) {
			try {
				modules[i].shutdown();

				// Clean up any listeners created for the module's logic.
				Method[] declaredMethods = modules[i].getClass().getDeclaredMethods();
				// Only methods declared on the module's own class are scanned, so annotated
				// listeners in its superclasses are not removed here.
				Method dMethod = null;
				ServerEventListener serverEventListener = null;
				UPCEventListener upcEventListener = null;
				RoomEventListener roomEventListener = null;
				RemoteRoomEventListener remoteRoomEventListener = null;

				for (int d = 0; d < declaredMethods.length; d++) {
					dMethod = declaredMethods[d];
					if (dMethod.isAnnotationPresent(ServerEventListener.class)) {
						serverEventListener = dMethod
								.getAnnotation(ServerEventListener.class);
						server.removeEventListener(serverEventListener.value(), modules[i],
								dMethod.getName());
					}
					if (dMethod.isAnnotationPresent(UPCEventListener.class)) {
						upcEventListener = dMethod
								.getAnnotation(UPCEventListener.class);
						server.getMessageManager().removeEventListener(upcEventListener.value(),
								modules[i], dMethod.getName());
					}
					if (dMethod.isAnnotationPresent(RoomEventListener.class)) {
						roomEventListener = dMethod
								.getAnnotation(RoomEventListener.class);
						this.removeEventListener(roomEventListener.value(), modules[i],
								dMethod.getName());
					}
					if (dMethod.isAnnotationPresent(RemoteRoomEventListener.class)) {
						remoteRoomEventListener = dMethod
								.getAnnotation(RemoteRoomEventListener.class);
						this.removeRemoteEventListener(remoteRoomEventListener.value(),
								modules[i], dMethod.getName());
					}
				}
			} catch (Exception e) {
				log.error("Room [" + qualifiedID
						+ "] had an uncaught exception in module ["
						+ modules[i].getClass() + "] during shutdown.", e);
			}

		}

		// Notify listeners of the shutdown
		dispatchEvent("SHUTDOWN", EventFactory.createRoomEvent(this, null, null));

		// Log room statistics
		long secondsAlive = (System.currentTimeMillis() - creationTime) / 1000;
		// Room lifetime is logged in whole seconds, rounded down: 125400 ms is logged as 125.
		log.info("Room [" + qualifiedID + "] shutdown after [" + secondsAlive + "] seconds.");

		// GC clear
		this.modules = null;
		occupants.clear();
		this.classLoader = null;
	}

	/*------------------------------------------------------------------------*/
	/*--- UnionService -------------------------------------------------------*/
	/*------------------------------------------------------------------------*/
	@Override
	public void runDiagnostic(DiagnosticWriter writer) {

		// Header
		writer.writeObjectStart("Room [" + qualifiedID + "]");

		super.runDiagnostic(writer);

		writer.write("Created At", new Date(creationTime).toString());
		writer.write("ClusterMode", getClusterRole().name());
		// A master node is written only for clustered rooms.
		if( getClusterRole() != ClusterRole.NONE ) {
			writer.write("Master Node", this.masterNodeID);
		}
		writer.write("Max Update Level", maxUpdateLevel.intValue());

		// Write owner id
		writer.write("Owner", this.ownerID);

		// Write room attrs
		attributeStore.writeDiagnostics(writer);

		synchronized (occupants) {

			writer.write("Occupants",
					net.teldator.union.core.util.PipeUtil.joinClientIds(occupants, "|"));

			for (Iterator iter = occupants.iterator(); iter.hasNext();) {
				LocalClient client = (LocalClient) iter.next();
				// An occupant the server no longer knows is reported with its own diagnostics.
				if (!server.containsClient(client.getClientID())) {
					writer.write("Potential Ghost: Client in room but not in server list. Running diagnostics for client here.");
					client.runDiagnostic(writer);
				}

			}
		}

		synchronized (observers) {

			writer.write("Observers",
					net.teldator.union.core.util.PipeUtil.joinClientIds(observers, "|"));

			for (Iterator iter = observers.iterator(); iter.hasNext();) {
				LocalClient client = (LocalClient) iter.next();
				if (!server.containsClient(client.getClientID())) {
					writer
							.write("WARNING: Client observing room but not in server list. Possible ghost client. Diagnostic for client follows.");
					client.runDiagnostic(writer);
				}

			}
		}

		synchronized (modules) {
			for (int i = 0; i < modules.length; i++) {
				
				try {
					// Modules are not required to have runDiagnostic. It is looked up as a public
					// method and called by reflection, and a missing or failing method is reported
					// without stopping the loop.
					Method diagnosticMethod = modules[i].getClass()
							.getMethod("runDiagnostic", new Class[] { DiagnosticWriter.class });
					
					diagnosticMethod.invoke(modules[i], new Object[] { writer });
	 
				} catch (SecurityException e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] could not access runDiagnostic() so no diagnostic possible.");
				
				} catch (NoSuchMethodException e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] does not implement runDiagnostic() so no diagnostic possible.");
				
				} catch (IllegalArgumentException e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] could not access runDiagnostic() so no diagnostic possible.");
				
				} catch (IllegalAccessException e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] could not access runDiagnostic() so no diagnostic possible.");
				
				} catch (InvocationTargetException e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] could not access runDiagnostic() so no diagnostic possible.");
				
				} catch (Exception e) {
					writer.write("Module [" + modules[i].getClass().getName() + "] threw an uncaught Exception. See logs.");
					log.error("Exception in module class [" + modules[i].getClass().getName() + "].", e);
				}
			}
		}

		writer.writeObjectEnd("Room [" + qualifiedID + "]");
	}
}
