package net.teldator.union.cluster;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.teldator.union.api.Client;
import net.teldator.union.api.Cluster;
import net.teldator.union.api.Room;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.task.CallbackTask;
import net.teldator.union.core.task.ConnectNodeTask;
import net.teldator.union.core.task.FixedDelay;
import net.teldator.union.core.task.OccupantCountTask;
import net.teldator.union.core.task.ScheduledTask;
import net.teldator.union.core.context.DefinitionContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ParameterMap;
import net.teldator.union.core.def.AttributeDef;
import net.teldator.union.core.def.Endpoint;
import net.teldator.union.core.def.RoomDef;
import net.teldator.union.core.event.ManagedRemoteEventProducer;
import net.teldator.union.core.event.QueuedClusterEvent;
import net.teldator.union.core.event.RemoteEvent;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.QueuedRoomEvent;
import net.teldator.union.core.event.RemoteServerEvent;
import net.teldator.union.core.event.QueuedServerEvent;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * Cluster service for a server.
 */
public class ClusterManager extends ManagedRemoteEventProducer implements Cluster{

	// Log4j logger for this class
	private static Logger logger = Logger.getLogger(ClusterManager.class);
	// The map from nodeIDs to NodeConnections for this server
	private Map nodeConnections;
	// The context this was initialized within
	private DefinitionContext context;
	
	// The ID generated for this node
	private String nodeID;
	// A reference to the LocalServer
	private static LocalServer server = Union.getInstance().getServer();
	// The ClusterGateway for this ClusterManager
	private ClusterGateway gateway;
	// Attribute added to the definition of each slave room created by this
	// ClusterManager (_DIE_ON_EMPTY set to false)
	private AttributeDef dieOnEmptyAttribute = new AttributeDef();
	// The number of seconds to wait before retrying to connect to a cluster node
	private int retryInterval = -1;
	// The time in seconds to try to reconnect for
	private int retryDuration = -1;
	// Map of times of first connection attempt to each node being connected to
	// following a connection error
	private Map connectionAttempts;
	// The affinity address, or an empty string if none is set
	private String affinityAddress;
	// The length of the affinity
	private int affinityDuration;
	// ScheduledTask running the OccupantCountTask on the server's gateway map
	private ScheduledTask heartbeatTask;
	// The time in ms before process of a remote event must be completed
	private long readObjectTimeout = 30000;
	// Timeout task which checks to see if a NodeReceiver readObject() call
	// has timed out.
	private ScheduledTask readTimeoutTask;
	
	
	// Map from event names to event classes which subclass Event
	private static Map eventClassMap = new HashMap();
	// Map providing the local variation of a remote event's class
	private static Map remoteEventClassMap = new HashMap();
	static{
		remoteEventClassMap.put("REMOTE_ROOM_CREATED", RemoteServerEvent.class);
		remoteEventClassMap.put("REMOTE_ROOM_REMOVED", RemoteServerEvent.class);
	}
	
	/**
	 * @exclude
	 */
	public Map getEventClassMap(){
		return eventClassMap;
	}
	
	/**
	 * @exclude
	 */
	public Map getRemoteEventClassMap(){
		return remoteEventClassMap;
	}
	
	/**
	 * Dispatch a remote event to all nodes in the cluster.
	 * @param eventName The name of the event to dispatch
	 * @param payload The RemoteEvent of class specified by the event name
	 *                encoded into the event
	 */
	public void dispatchRemoteEvent(String eventName, RemoteEvent payload){
		// Send to all nodes in cluster
		sendObject(new QueuedClusterEvent(eventName, payload));
	}
	
	/**
	 * Dispatch a remote event to a specific node in the cluster.
	 * @param eventName The name of the event to dispatch
	 * @param payload The RemoteEvent of class specified by the event name
	 *                encoded into the event
	 * @param nodeID The ID of the node to dispatch to
	 */
	public void dispatchRemoteEvent(String eventName, RemoteEvent payload, String nodeID){
		
		// If the remote node is this one, local dispatch, otherwise send
		if(this.getNodeID().equals(nodeID)){
			dispatchRemoteEventLocally(eventName, payload);
		}else{
			// Send to specific node
			sendObject(new QueuedServerEvent(eventName, payload), nodeID);
		}
	}
	
	/**
	 * @exclude
	 */
	public Set getNodeIDs() {
		Set nodeIDs = new HashSet();
		synchronized(this.nodeConnections){
			nodeIDs.addAll(this.nodeConnections.keySet());	
		}
		return nodeIDs;
	}
	
	/**
	 * @exclude
	 */
	public String getAffinityAddress(){
		return affinityAddress;
	}
	
	/**
	 * @exclude
	 */
	public void setAffinityAddress(String affinityAddress){
		this.affinityAddress = affinityAddress;
	}
	
	/**
	 * @exclude
	 */
	public int getAffinityDuration(){
		return affinityDuration;
	}
	
	/**
	 * @exclude
	 */
	public void setAffinityDuration(int affinityDuration){
		this.affinityDuration = affinityDuration;
	}
	
	/**
	 * @exclude
	 */
	public void setReadObjectTimeout(long readObjectTimeout){
		this.readObjectTimeout = readObjectTimeout;
	}
	
	/**
	 * @exclude
	 */
	public void addNode(NodeConnection node){
		synchronized(nodeConnections){
			// If there is a connection to the same node in the list, one has to die
			// because the node can only be connected once. Both nodes keep the one
			// opened by the node with the lower ID, and that node closes the other.
			if(nodeConnections.containsKey(node.getRemoteNodeID())){
				boolean lower = nodeID.compareTo(node.getRemoteNodeID())<0;
				NodeConnection duplicate = node.outbound == lower ? (NodeConnection)nodeConnections.put(node.getRemoteNodeID(), node) : node;
				if(lower){
					logger.warn("Node ["+ node.getRemoteNodeID() +"] already connected to the server. Disconnecting node.");
					duplicate.shutdown();
				}else{
					logger.warn("Node ["+ node.getRemoteNodeID() +"] already connected to the server. Waiting for remote node to disconnect.");
					// The other node disconnects this connection
				}
			}else{
				nodeConnections.put(node.getRemoteNodeID(), node);
				server.announceMasterRooms(node);
				dispatchRemoteEvent("NODE_ADDED", EventFactory.createNodeEvent(node.getRemoteNodeID()));
				logger.warn("Node [" + node.getRemoteNodeID() + "] added to the cluster.");
			}
		}
	}
	
	
	/**
	 * Remove the node of a connection that shut down, if it is the connection kept for that node.
	 * @param node the connection that shut down.
	 */
	public void removeNode(NodeConnection node){
		String nodeID = node.getRemoteNodeID();
		synchronized(nodeConnections){
			if(!nodeConnections.remove(nodeID, node))
				return;
			server.removeSlaveRoomsOfNode(nodeID);
		}
		
		// Shut down the clients of master rooms that belong to the removed node
		for(LocalRoom room:(List<LocalRoom>)server.getRooms()){
			if(ClusterRole.MASTER == room.getClusterRole()){
				for(Client client: (Set<Client>)room.getClients()){
					if(nodeID.equals(client.getAddress())){
						client.shutdown();
					}
				}
			}
		}
		
		dispatchRemoteEvent("NODE_REMOVED", EventFactory.createNodeEvent(nodeID));
		logger.warn("Node [" + nodeID + "] removed from the cluster.");
	}
	
	/**
	 * Send an object to all nodes in the cluster.
	 * @param object The object to send
	 */
	public void sendObject(Object object){
		if(logger.isDebugEnabled())
			logger.debug("Sending to all nodes object of class [" + object.getClass().getName() + "].");
		NodeConnection node;
		synchronized(nodeConnections){
			for(Iterator i = nodeConnections.values().iterator(); i.hasNext(); ){
				node = (NodeConnection)i.next();
				node.sendObject(object);
			}
		}
	}
	
	/**
	 * Send an object to a specific node.
	 * @param object The object to send
	 * @param nodeID The ID of the node to send to
	 */
	public void sendObject(Object object, String nodeID){
		NodeConnection node;
		synchronized(nodeConnections){
			node = (NodeConnection)nodeConnections.get(nodeID);
		}
		if(node != null){
			if(logger.isDebugEnabled()){
				if(object instanceof QueuedRoomEvent)
					logger.debug("Sending to node [" + nodeID + "] remote room event [" + ((QueuedRoomEvent)object).getEventName() + "].");
				else if(object instanceof QueuedServerEvent)
					logger.debug("Sending to node [" + nodeID + "] remote server event [" + ((QueuedServerEvent)object).getEventName() + "].");
			}
			node.sendObject(object);
		}
	}
	
	/**
	 * Receive an object from a specific node and distribute it if it is a remote event.
	 * Object must be one of the following types: QueuedRoomEvent,
	 * QueuedServerEvent, QueuedClusterEvent.
	 * @param sender The node sending the object
	 * @param object The object the node sent
	 */
	public void onReceiveObject(NodeConnection sender, Object object){
		if(object instanceof QueuedRoomEvent){
			QueuedRoomEvent roomEvent = (QueuedRoomEvent)object;
			try{
				LocalRoom room = server.getLocalRoom(roomEvent.getRoom());
				if(logger.isDebugEnabled())
					logger.debug("Received from node [" + sender.getRemoteNodeID() + "] remote room event [" + roomEvent.getEventName() + "].");
				room.dispatchRemoteEventLocally(roomEvent.getEventName(),roomEvent.getRemoteEvent());
			}catch(RoomNotFoundException e){
				logger.info("Received a remote event ["+ roomEvent.getEventName() + "] with payload [" + roomEvent.getRemoteEvent().toString() + "] " +
								"for room [" + roomEvent.getRoom() + "] but room does not exist. Ignored.");
			}
		}else if(object instanceof QueuedServerEvent){
			QueuedServerEvent serverEvent = (QueuedServerEvent)object;
			if(logger.isDebugEnabled())
				logger.debug("Received from node [" + sender.getRemoteNodeID() + "] remote server event [" + serverEvent.getEventName() + "].");
			server.dispatchRemoteEventLocally(serverEvent.getEventName(), serverEvent.getRemoteEvent());
		}else if(object instanceof QueuedClusterEvent){
			QueuedClusterEvent clusterEvent = (QueuedClusterEvent)object;
			if(logger.isDebugEnabled())
				logger.debug("Received from node [" + sender.getRemoteNodeID() + "] remote cluster event [" + clusterEvent.getEventName() + "].");
			server.dispatchRemoteEventLocally(clusterEvent.getEventName(), clusterEvent.getRemoteEvent());
		}else
			logger.warn("Unrecognized object of class [" + object.getClass() + "] received by ClusterManager. Ignored.");
	}
	
	/**
	 * Fetch the node ID assigned to this node.
	 * @return The node ID assigned to this node.
	 */
	public String getNodeID(){
		return this.nodeID;
	}
	
	/**
	 * Method invoked when REMOTE_ROOM_CREATED remote server event is received.
	 * Create a room with the same room ID as the master, created as a slave
	 * of the master.
	 */
	public void onRemoteRoomCreated(RemoteServerEvent event){
		try {
			// Create definition from given value and be sure it includes the
			// DIE_ON_EMPTY attribute
			RoomDef def = (RoomDef)event.getProperty("ROOMDEF");
			if(logger.isInfoEnabled())
				logger.info("Master room [" + def.getRoomID() + "] created on [" + event.getNodeID() + "]. Creating a slave version.");
			def.addAttribute(this.dieOnEmptyAttribute);
			
			// Create slave room
			Room slaveRoom = server.createRoomOnNode(def, event.getNodeID());
			
			// Notify remote (master) room of slave room's creation
			slaveRoom.dispatchRemoteEvent("ADD_SLAVE_ROOM", EventFactory.createRemoteRoomEvent(nodeID, slaveRoom.getQualifiedID()), event.getNodeID());
		} catch (Exception e) {
			logger.error("Could not create slave room for room ["+event.getRoomID()+"] with master room at node ["+event.getNodeID()+"]", e);
		}
	}
	
	/**
	 * Method invoked when REMOTE_ROOM_REMOVED remote server event is received.
	 * @param event The remote server event sent by the node removing the room.
	 */
	public void onRemoteRoomRemoved(RemoteServerEvent event){
		try {
			LocalRoom room = server.getLocalRoom(event.getRoomID());
			room.shutdown();
		} catch (RoomNotFoundException e) {
			logger.warn("Received remove remote room event for room [" + event.getRoomID() + "] but room does not exist.",e);
		}
	}
	
	/**
	 * Connect to a cluster node using a remote address.
	 * @param remoteAddress The remote address to connect to
	 */
	public void connectNode(Endpoint remoteAddress){
		// Create a socket or retry if an exception is thrown
		Long firstAttempt = (Long)connectionAttempts.get(remoteAddress);
		// If this is the first attempt to connect to this address, store the time
		if(firstAttempt == null){
			connectionAttempts.put(remoteAddress, System.currentTimeMillis());
		}else{
			// See if the attempt has been made for over the last retryDuration seconds
			// If so, do not try again
			if(firstAttempt + retryDuration*1000L < System.currentTimeMillis() ){
				logger.error("Retry connection duration exceeded for node at address ["+remoteAddress.toString()+"].");
				connectionAttempts.remove(remoteAddress);
				return;
			}
		}
		
		try{
			// Connect to the remote node and create the node connection handler
			Socket socket = new Socket(InetAddress.getByName(remoteAddress.getIp()), Integer.parseInt(remoteAddress.getPort()));
			NodeConnection node = new NodeConnection();
			node.setSocket(socket);
			node.outbound = true;
			if(node.init(new ParameterMap())){
				node.start();
			}else{
				logger.error("Error connecting node.");
			}
		}catch(Exception e){
			if(retryInterval>0){
				logger.info("Could not connect to node at address ["+remoteAddress.getIp()+"] and port ["+remoteAddress.getPort()+"]." +
						" Retry in ["+retryInterval+"] seconds.", e);
				Union.getInstance().getTaskManager().schedule(new ConnectNodeTask(remoteAddress), 
						new FixedDelay(retryInterval*1000, false));
			}else{
				logger.info("Could not connect to node at address ["+remoteAddress.getIp()+"] and port ["+remoteAddress.getPort()+"].", e);
			}
		}

	}
	
	/**
	 * Resets the object streams of all node connections.
	 */
	public void resetNodeStreams(){
		synchronized(nodeConnections){
			NodeConnection node;
			for(Iterator i = nodeConnections.values().iterator(); i.hasNext(); ){
				node = (NodeConnection)i.next();

				node.resetStreams();
			}
		}
	}
	
	/**
	 * Invoked by readTimeoutTask to check for timeouts of NodeConnection reads.
	 */
	public void doCheckReadTimeout(){
		synchronized(nodeConnections){
			NodeConnection node;
			for(Iterator i = nodeConnections.values().iterator(); i.hasNext(); ){
				node = (NodeConnection)i.next();
				node.checkReadTimeout(this.readObjectTimeout);
			}
		}
	}
	
	/**
	 * @param context The context set up for this component
	 * @return true if initialized properly, false if not
	 */
	public boolean onInit(DefinitionContext context){
		// Store the context this was ran within
		this.context = context;
		// Create the structure to hold nodes
		nodeConnections = new HashMap();
		// Create an ID for this node
		nodeID = UUID.randomUUID().toString();
		logger.warn("This node assigned ID ["+nodeID+"]");
		// Create the AttributeDef for rooms created on this cluster
		dieOnEmptyAttribute.setName("_DIE_ON_EMPTY");
		dieOnEmptyAttribute.setValue("false");
		// Listen for rooms created and removed by the master
		server.addRemoteEventListener("REMOTE_ROOM_CREATED", this, "onRemoteRoomCreated");
		server.addRemoteEventListener("REMOTE_ROOM_REMOVED", this, "onRemoteRoomRemoved");
		
		String tempValue = context.getDefinition().getRetryInterval();
		// Try to convert and use the interval to retry connections
		if(tempValue != null && tempValue.trim().length() != 0){
			try{
				retryInterval = Integer.parseInt(tempValue);
			}catch(NumberFormatException e){
				logger.error("Retry interval ["+tempValue+"] was not an integer.");
				return false;
			}
		}
		tempValue = context.getDefinition().getRetryDuration();
		// Try to convert and use the duration to retry connections
		if(tempValue != null && tempValue.trim().length() != 0){
			try{
				retryDuration = Integer.parseInt(tempValue);
				retryDuration = retryDuration<0?Integer.MAX_VALUE:retryDuration;
			}catch(NumberFormatException e){
				logger.error("Retry duration ["+tempValue+"] was not an integer.");
				return false;
			}
		}
		connectionAttempts = new HashMap();

		// Read the affinity address and duration
		affinityAddress = context.getDefinition().getAffinityAddress() != null ? context.getDefinition().getAffinityAddress() : "";
		if(context.getDefinition().getAffinityDuration() != null){
			try{
				affinityDuration = Integer.parseInt(context.getDefinition().getAffinityDuration());
				if(affinityDuration <= 0 && affinityAddress.length() > 0){
					logger.fatal("An affinity address was set but the duration ["+context.getDefinition().getAffinityDuration()+"] is less than or equal to 0. Duration is the time in minutes the affinity address is valid on the client and must be a postive integer.");
					return false;
				}
			}catch(NumberFormatException e){
				if(affinityAddress.length() > 0){
					logger.fatal("An affinity address was set but the duration ["+context.getDefinition().getAffinityDuration()+"] was not an integer. Duration is the time in minutes the affinity address is valid on the client and must be a postive integer.");
					return false;
				}
			}
		}else if(affinityAddress.length() > 0){
			logger.fatal("An affinity address was set but the duration was not set. Duration is the time in minutes the affinity address is valid on the client and must be set using the <duration> element under the <affinity> element.");
			return false;
		}

		// If a gateway is configured, create it
		if(context.getDefinition().getGateway() != null){
			// Create a ClusterGateway
			gateway = new ClusterGateway();
			if(!gateway.init(context)){
				logger.error("ClusterGateway failed to initialize.");
				return false;
			}
		}
		
		try {
			// Start timeout task on NodeReceiver readObject()
			Method method = getClass().getMethod("doCheckReadTimeout");
			readTimeoutTask = Union.getInstance().getTaskManager().schedule(new CallbackTask(this, method), new FixedDelay(30000, false));
		} catch (Exception e) {
			logger.error("Could not create node check read timeout task.",e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Start allowing connections from other hosts specified in the configuration file.
	 */
	public void onStart(){
		// Periodically run the OccupantCountTask on the LocalServer's room map
		heartbeatTask = Union.getInstance().getTaskManager().schedule(new OccupantCountTask(server.getRoomMap()), new FixedDelay(5000, true));

		// if ClusterGateway exists, start it now
		if(gateway != null)
			gateway.start();
		
		// connect to the specified nodes
		for(Iterator i = context.getDefinition().getNodes().iterator(); i.hasNext(); )
			connectNode((Endpoint)i.next());
	}
	
	/**
	 * Stop the acceptance of connections changes to nodes and stop pass-through
	 * of remote events.
	 */
	public void onShutdown(){
		if(heartbeatTask != null)
			heartbeatTask.cancel();
		
		if(readTimeoutTask != null)
			readTimeoutTask.cancel();
		
		// Stop listening for rooms created and removed by the master
		server.removeRemoteEventListener("REMOTE_ROOM_CREATED", this, "onRemoteRoomCreated");
		server.removeRemoteEventListener("REMOTE_ROOM_REMOVED", this, "onRemoteRoomRemoved");

		
		if(gateway != null)
			gateway.shutdown();
		
		// Shut down all nodes (from a copy: each connection removes itself from nodeConnections)
		NodeConnection nodeConnection;
		synchronized(nodeConnections){
			for(Iterator i = new HashSet(nodeConnections.values()).iterator(); i.hasNext(); ){
				nodeConnection = (NodeConnection)i.next();
			
				nodeConnection.shutdown();
			}
		}
	}
	
	/**
	 * @param d The DiagnosticWriter used to output information
	 */
	public void runDiagnostic(DiagnosticWriter d){
		
		d.writeObjectStart("ClusterManager");
		
		super.runDiagnostic(d);
		
		// Write the ClusterGateway
		if(gateway != null)
			gateway.runDiagnostic(d);
		else
			d.write("No ClusterGateway.");
		
		// Write the NodeConnections
		d.writeObjectStart("NodeConnections");
		NodeConnection node;
		synchronized(nodeConnections){
			for(Iterator i = nodeConnections.values().iterator(); i.hasNext(); ){
				node = (NodeConnection) i.next();
				node.runDiagnostic(d);
			}
		}
		d.writeObjectEnd("NodeConnections");
		
		d.writeObjectEnd("ClusterManager");
	}
	
	@Override
	public boolean onInit(InitContext context){
		return onInit((DefinitionContext)context);
	}
}
