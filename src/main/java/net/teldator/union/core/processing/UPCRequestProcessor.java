/*
 * Takes UPC requests from connected clients, queues them and runs each one on a fixed pool of
 * worker threads, so that each client is served by a single worker at a time while different
 * clients run in parallel. enqueue fires a cancellable UPC_QUEUE_REQUESTED event and then offers a
 * ProcessingRecord to the shared blocking queue. Each worker calls nextForWorker, which either
 * pins the record's client to that worker in clientWorkers or hands the record to the worker
 * already pinned to it. processMessage stamps timings, keeps the ten longest queue waits and
 * processing times for stats and diagnostics, and switches on the method id to one handler; most
 * handlers check permission through the shared Security object and answer with a result UPC
 * carrying a status code. onInit must run before onStart starts the twenty workers, and onShutdown
 * stops them and clears every queue.
 */
package net.teldator.union.core.processing;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import net.teldator.union.api.Account;
import net.teldator.union.api.Client;
import net.teldator.union.api.Message;
import net.teldator.union.api.Module;
import net.teldator.union.api.Room;
import net.teldator.union.api.Security;
import net.teldator.union.api.UPCProcessor;
import net.teldator.union.cluster.ClusterManager;
import net.teldator.union.core.ClientRequest;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.ServerInfo;
import net.teldator.union.core.ServerMessage;
import net.teldator.union.core.ShutdownHelper;
import net.teldator.union.core.Union;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.connection.BandwidthStatistics;
import net.teldator.union.core.connection.BreakdownCategories;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.connection.IntervalCounter;
import net.teldator.union.core.connection.protocol.NioGateway;
import net.teldator.union.core.connection.xmlsocket.XmlSocketGateway;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.def.AttributeDef;
import net.teldator.union.core.def.ModuleDef;
import net.teldator.union.core.def.RoomDef;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.ManagedEventProducer;
import net.teldator.union.core.event.UPCEvent;
import net.teldator.union.core.exception.AccountNotFoundException;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.CreateRoomException;
import net.teldator.union.core.exception.EvaluationFailedAttributeException;
import net.teldator.union.core.exception.ImmutableAttributeException;
import net.teldator.union.core.exception.ModuleNotFoundException;
import net.teldator.union.core.exception.RoomAlreadyExistsException;
import net.teldator.union.core.exception.RoomNotFoundException;
import net.teldator.union.core.exception.ServerOnlyAttributeException;
import net.teldator.union.core.exception.UnionSecurityException;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.PipeUtil;
import net.teldator.union.core.util.Util;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.filter.Filter;
import net.teldator.union.filter.FilterFactory;
import net.teldator.union.logging.AdminAppender;
import net.teldator.union.script.ScriptWrapperModule;
import net.teldator.union.security.BanSecurity;
import net.teldator.union.security.SecurityAction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Processes UPC messages received from connected clients, using a fixed
 * pool of MessageWorkers to process messages of different clients in parallel.
 */
public class UPCRequestProcessor extends ManagedEventProducer implements UPCProcessor {
	private static Logger log = Logger.getLogger(UPCRequestProcessor.class);

	/**
	 * Server, cluster manager and security are static and shared by every instance; they are
	 * filled once by the static initializer below.
	 */
	private static LocalServer server; 
	private static ClusterManager clusterManager;
	private static Security security;
	
	/**
	 * Fixed pool of MessageWorker threads built in onInit; onStart starts each member, onShutdown
	 * stops each and empties the list.
	 */
	private List workers;
	/**
	 * Maps a client ID to the MessageWorker currently serving it. nextForWorker reads and writes
	 * it under this processor's monitor; entries leave only through removeClient or onShutdown.
	 */
	private Map clientWorkers;
	/**
	 * Unbounded LinkedBlockingQueue of ProcessingRecords not yet taken by any worker. Because it
	 * has no capacity limit, offer in enqueue never refuses a record.
	 */
	private BlockingQueue upcQueue;

	/**
	 * Escaped because String.split takes a regular expression, and a bare pipe would match the
	 * empty string between every character instead of the separator.
	 */
	private static final String DELIMITER_REGEX = "\\|";

	static {
		// Runs once when the class loads, so Union's server instance must already exist by then or
		// these lookups fail before any processor is built.
		server = Union.getInstance().getServer();
		clusterManager = server.getClusterManager();
		security = server.getSecurity();		
	}
	
	/**
	 * Scope codes placed as the second argument of every S2C_RECEIVE_MESSAGE built here:
	 * SCOPE_SERVER for server broadcasts, SCOPE_ROOM for room messages, SCOPE_CLIENT for direct
	 * client messages.
	 */
	public static final String SCOPE_SERVER = "0";
	public static final String SCOPE_ROOM = "1";
	public static final String SCOPE_CLIENT = "2";
	
	/**
	 * Both patterns are used by escapeCData; Pattern.LITERAL keeps the brackets and exclamation
	 * mark from being read as regex syntax.
	 */
	private static Pattern cdataStartPattern = Pattern.compile("<![CDATA[", Pattern.LITERAL);
	private static Pattern cdataEndPattern = Pattern.compile("]]>", Pattern.LITERAL);

	/**
	 * Queue wait of the record most recently started by any worker, reported by
	 * getUpcStatsSnapshot and runDiagnostic as the current wait.
	 */
	private long lastQueuedDuration;
	/**
	 * Running total of records that reached the end of processMessage; resetUpcStats does not
	 * clear it.
	 */
	private int processedCount;
	
	// For diagnostics
	private long processDurationThreshold = -1;
	/**
	 * Holds at most ten records ordered by ProcessDurationComparator. When an eleventh is added,
	 * pollFirst drops the element the comparator puts first, and the new first element's duration
	 * becomes processDurationThreshold.
	 */
	private TreeSet longestProcessed;

	// For diagnostics
	private long queueDurationThreshold = -1;
	/**
	 * Same bounded set as longestProcessed, ordered by QueuedDurationComparator and paired with
	 * queueDurationThreshold for queue waits.
	 */
	private TreeSet longestQueued;	

	/**
	 * Event names this producer dispatches, each mapped to its event class; both events carry a
	 * UPCEvent built from a ProcessingRecord.
	 */
	private static Map eventClassMap = new HashMap();
	static {
		eventClassMap.put("UPC_QUEUE_REQUESTED", UPCEvent.class);
		eventClassMap.put("UPC_PROCESSED", UPCEvent.class);
	}

	/**
	 * Returns the static map, so every instance reports the same two event names.
	 */
	@Override
	public Map getEventClassMap() {
		return eventClassMap;
	}

	/**
	 * Counts only records still waiting in the shared queue; records already taken or handed to a
	 * worker are not included.
	 */
	public int getQueueSize() {
		return upcQueue.size();
	}	

	/**
	 * Enqueues a message for a client
	 * @param client the client to process this UPC message
	 * @param upc the UPC message to process
	 */
	public void enqueue(LocalClient client, UPCMessage upc) {
		// The record is built before the event so listeners receive the same object that would be
		// queued. A listener that cancels the event keeps the record out of the queue, so
		// processMessage never sees it and no handler answers it.
		ProcessingRecord record = new ProcessingRecord(client, upc);
		UPCEvent event = EventFactory.createUPCEvent(record);
		dispatchEvent("UPC_QUEUE_REQUESTED", event);
		// If the UPC message wasn't canceled...
		if(!event.isCanceled()) {
			// The boolean result of offer is not needed, since the unbounded queue accepts every
			// record.
			upcQueue.offer(record);
		}
	}

	/**
	 * Takes the next queued UPC message. If another worker is already serving
	 * the message's client, that worker receives the message and null is returned;
	 * otherwise the given worker is assigned to the client and gets the message.
	 */
	public ProcessingRecord nextForWorker(MessageWorker worker) {
		// Called from each worker; take blocks while the queue is empty. Holding the upcQueue
		// monitor across take lets only one worker be inside this block at a time, so taking a
		// record and deciding its worker happen as one step. An interrupt returns null, the same
		// value as a handed-off record, so a null result just means the caller has nothing to
		// process now.
		try {
			// Ensure no other client can be assigned while
			// we check for a client for this worker
			synchronized(upcQueue) {
				ProcessingRecord record = (ProcessingRecord) upcQueue.take();
				synchronized(this) {
					// Example: records A1 and A2 of client A are taken by workers W1 then W2.
					// Taking A1 maps A to W1; when W2 takes A2 it finds W1, passes A2 to W1's own
					// queue and returns null, leaving W2 free to take the next record.
					MessageWorker assignedWorker = (MessageWorker) clientWorkers.get(record.getLocalClient().getClientID());
					if(assignedWorker != null) {
						assignedWorker.enqueue(record);
						return null;
					} else {
						// The mapping stays until removeClient deletes it, so every later record
						// of this client is routed to this same worker.
						clientWorkers.put(record.getLocalClient().getClientID(), worker);
						return record;
					}
				}
			}
		}catch(InterruptedException ie) {
			return null;
		}
	}
	
	/**
	 * Drops a client's worker pinning so the next record of that client can be claimed by
	 * whichever worker takes it.
	 */
	public void removeClient(String clientId) {
		clientWorkers.remove(clientId);
	}
	
	/**
	 * Process a UPC message for a client
	 * @param record the ProcessingRecord object defining the UPC message and client
	 */
	public void processMessage(ProcessingRecord record) {
		// Runs on a worker thread for one record. Order matters: the start stamp comes first, then
		// slow-queue tracking, routing, the finish stamp, slow-process tracking, the count and the
		// UPC_PROCESSED event; handler exceptions are caught so these later steps still run.
		UPCMessage upc = record.getUPC();
		LocalClient client = record.getLocalClient();
		
		// Stamped before routing so that timing read from the record excludes the switch and
		// handler work.
		record.setProcessStartedAt(System.currentTimeMillis());

		lastQueuedDuration = record.getQueuedDuration();
		// Unlocked pre-check against the threshold. While it is -1 every record passes until the
		// set holds eleven; after that only waits above the threshold enter the locked block.
		// Example: with ten kept and threshold 5 ms, a 7 ms wait is added, the set grows to
		// eleven, pollFirst removes the comparator's first element and the threshold becomes the
		// wait of the new first element.
		if(record.getQueuedDuration() > queueDurationThreshold) {
			synchronized(longestQueued) {
				longestQueued.add(record);
				if(longestQueued.size() > 10) {
					longestQueued.pollFirst();
					queueDurationThreshold = ((ProcessingRecord)longestQueued.first()).getQueuedDuration();
				}
			}
		}

		// Heartbeat and ping traffic is left out by searching the raw UPC text for those method
		// names, keeping frequent keep-alive messages out of the debug log; the toString calls run
		// only when debug is enabled.
		if (log.isDebugEnabled()) {
			if (upc.toString().indexOf("<A>CLIENT_HEARTBEAT</A>") == -1 &&
			    upc.toString().indexOf("<A>_PING</A>") == -1) {
				log.debug("Processing from client ["+client.getClientID()+"] message [" + upc.toHuman() + "]");
			}
		}

		// Set on the server before dispatch so code run by a handler can ask the server which
		// client and UPC it is serving; it is not cleared here afterwards.
		server.setCurrentRequest(new ClientRequest(client, upc));

		// An id with no UPCMethod match yields null and skips dispatch entirely, but the record is
		// still timed, counted and reported below.
		UPCMethod method = UPCMethod.getMethod(upc.getMethod());
		if (null != method) {
			try {
				// One case per client-to-server method, each handler taking the UPC and the
				// sending client; an enum value with no case here falls through the switch and
				// does nothing.
				switch(method) {
					case C2S_SEND_MESSAGE_TO_ROOMS:			sendMessageToRooms(upc, client);break;
					case C2S_SEND_MESSAGE_TO_CLIENTS:		sendMessageToClients(upc, client);break;
					case C2S_SEND_MESSAGE_TO_SERVER:		sendMessageToServer(upc, client);break;
					case C2S_SET_CLIENT_ATTR:						setClientAttribute(upc, client);break;
					case C2S_JOIN_ROOM:									joinRoom(upc, client);break;
					case C2S_SET_ROOM_ATTR:							setRoomAttribute(upc, client);break;
					case C2S_LEAVE_ROOM:								leaveRoom(upc, client);break;
					case C2S_CREATE_ACCOUNT:						createAccount(upc, client);break;
					case C2S_REMOVE_ACCOUNT:						removeAccount(upc, client);break;
					case C2S_CHANGE_ACCOUNT_PASSWORD:		changeAccountPassword(upc, client);break;
					case C2S_LOGIN:															login(upc, client);break;
					case C2S_GET_CLIENTCOUNT_SNAPSHOT:	getClientCountSnapshot(upc, client);break;
					case C2S_SYNC_TIME:													syncTime(upc, client);break;
					case C2S_GET_ROOMLIST_SNAPSHOT:			getRoomList(upc, client);break;
					case C2S_CREATE_ROOM:												createRoom(upc, client);break;
					case C2S_REMOVE_ROOM:												removeRoom(upc, client);break;
					case C2S_WATCH_FOR_ROOMS:										watchForRooms(upc, client);break;
					case C2S_STOP_WATCHING_FOR_ROOMS:						stopWatchingForRooms(upc, client);break;
					case C2S_GET_ROOM_SNAPSHOT:									getRoomSnapshot(upc, client);break;
					case C2S_OBSERVE_ROOM:												observeRoom(upc, client);break;
					case C2S_STOP_OBSERVING_ROOM:									stopObservingRoom(upc, client);break;
					case C2S_SET_ROOM_UPDATE_LEVELS:							setRoomUpdateLevels(upc, client);break;
					case C2S_CLIENT_HELLO:												clientHello(upc, client);break;
					case C2S_REMOVE_ROOM_ATTR:										removeRoomAttribute(upc, client);break;
					case C2S_REMOVE_CLIENT_ATTR:									removeClientAttribute(upc, client);break;
					case C2S_SEND_ROOMMODULE_MESSAGE:							sendRoomModuleMessage(upc, client);break;
					case C2S_SEND_SERVERMODULE_MESSAGE:						sendServerModuleMessage(upc, client);break;
					case C2S_LOGOFF:															logoff(upc, client);break;
					case C2S_GET_CLIENTLIST_SNAPSHOT:							getClientListSnapshot(upc, client);break;
					case C2S_GET_ACCOUNTLIST_SNAPSHOT:						getAccountListSnapshot(upc, client);break;
					case C2S_WATCH_FOR_CLIENTS:										watchForClients(upc, client);break;
					case C2S_STOP_WATCHING_FOR_CLIENTS:						stopWatchingForClients(upc, client);break;
					case C2S_GET_CLIENT_SNAPSHOT:									getClientSnapshot(upc, client);break;
					case C2S_OBSERVE_CLIENT:											observeClient(upc, client);break;
					case C2S_STOP_OBSERVING_CLIENT:								stopObservingClient(upc, client);break;
					case C2S_WATCH_FOR_ACCOUNTS:									watchForAccounts(upc, client);break;
					case C2S_STOP_WATCHING_FOR_ACCOUNTS:					stopWatchingForAccounts(upc, client);break;
					case C2S_OBSERVE_ACCOUNT:											observeAccount(upc, client);break;
					case C2S_STOP_OBSERVING_ACCOUNT:							stopObservingAccount(upc, client);break;
					case C2S_GET_ACCOUNT_SNAPSHOT:								getAccountSnapshot(upc, client);break;
					case C2S_ADD_ROLE:														addRole(upc, client);break;
					case C2S_REMOVE_ROLE:													removeRole(upc, client);break;
					case C2S_BAN:																	banClient(upc, client);break;
					case C2S_UNBAN:																unbanClient(upc, client);break;
					case C2S_GET_BANNED_LIST_SNAPSHOT:						getBannedListSnapshot(upc, client);break;
					case C2S_WATCH_FOR_BANNED_ADDRESSES:					watchForBannedAddresses(upc, client);break;
					case C2S_STOP_WATCHING_FOR_BANNED_ADDRESSES:	stopWatchingForBannedAddresses(upc, client);break;
					case C2S_KICK_CLIENT:													kickClient(upc, client);break;
					case C2S_GET_SERVERMODULELIST_SNAPSHOT:				getServerModuleListSnapshot(upc, client);break;
					case C2S_CLEAR_MODULE_CACHE:									clearModuleCache(upc, client);break;
					case C2S_GET_UPC_STATS_SNAPSHOT:							getUpcStatsSnapshot(upc, client);break;
					case C2S_RESET_UPC_STATS:											resetUpcStats(upc, client);break;
					case C2S_WATCH_FOR_PROCESSED_UPCS:						watchForProcessedUpcs(upc, client);break;
					case C2S_STOP_WATCHING_FOR_PROCESSED_UPCS:		stopWatchingForProcessedUpcs(upc, client);break;
					case C2S_GET_NODELIST_SNAPSHOT:								getNodeListSnapshot(upc, client);break;
					case C2S_GET_GATEWAYS_SNAPSHOT:								getGatewaysSnapshot(upc, client);break;
					case C2S_LOGIN_ADMIN:													loginAdmin(upc, client);break;
					case C2S_GET_ROOM_DATA:												getRoomData(upc, client);break;
					case C2S_STOP_SERVER:													stopServer(upc, client);break;
					case C2S_GET_SERVER_DATA:											getServerData(upc, client);break;
					case C2S_SET_LOG_LEVEL:												setLogLevel(upc, client);break;
					case C2S_GET_GATEWAY_DATA:										getGatewayData(upc, client);break;
					case C2S_GET_POLICYFILE_DATA:									getPolicyfileData(upc, client);break;
					case C2S_ADD_LOG_LISTENER:										addLogListener(upc, client);break;
					case C2S_REMOVE_LOG_LISTENER:									removeLogListener(upc, client);break;
					case C2S_RUN_DIAGNOSTIC:											runServerDiagnostic(upc, client);break;
				}
			}catch(Exception th) {
				// If anything breaks here, log the exception - isolate the error to this
				// remote call (don't let it affect any other remote call)
				log.error("Error while processing message from [" + client.getClientID() +"]", th);
			}
		}

		// Processing-time tracking mirrors the queue-wait tracking above, using longestProcessed
		// and processDurationThreshold instead.
		record.setProcessFinishedAt(System.currentTimeMillis());
		if(record.getProcessDuration() > processDurationThreshold) {
			synchronized(longestProcessed) {
				longestProcessed.add(record);
				if(longestProcessed.size() > 10) {
					longestProcessed.pollFirst();
					processDurationThreshold = ((ProcessingRecord)longestProcessed.first()).getProcessDuration();
				}
			}
		}
		
		// Counted for every record, including unknown methods and handlers that threw.
		processedCount++;
		// A fresh event is built here so listeners see the record with its queued, started and
		// finished times all filled in.
		dispatchEvent("UPC_PROCESSED", EventFactory.createUPCEvent(record));
	}

	/**
	 * Create a room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void createRoom(UPCMessage upc, LocalClient client) {
		// Builds a RoomDef from four arguments: room ID, pipe-separated setting pairs,
		// pipe-separated attribute triples and pipe-separated module pairs. It then asks the
		// server to create the room and replies with S2C_CREATE_ROOM_RESULT holding the requested
		// ID and a status of SUCCESS, ROOM_EXISTS, ERROR or PERMISSION_DENIED.
		String resultCode;
		RoomDef roomDef;		
		try {
			security.checkCreateRoom(client);

			// The existence check uses the raw first argument. The RoomAlreadyExistsException
			// catch below still covers a room with that ID created between this check and
			// createRoom.
			if (server.containsRoom(upc.getArgText(0))) {
				resultCode = "ROOM_EXISTS";
			} else {
				roomDef = new RoomDef();
				// The requesting client is recorded as the room's owner.
				roomDef.setOwnerID(client.getClientID());
				
				// With an empty first argument no ID is set, so the RoomDef keeps whatever ID it
				// was constructed with.
				if (!upc.isEmptyArg(0)) {
					roomDef.setRoomID(upc.getArgText(0));
				}
				
				// Establish the settings for the Room
				// Reserved settings: _PASSWORD, _MAX_CLIENTS, _DIE_ON_EMPTY
				if (!upc.isEmptyArg(1)) {
					// Settings arrive as name|value|name|value and the loop steps by two, so the
					// list must hold an even number of items for each value lookup at i+1 to
					// exist.
					List aArgs = PipeUtil.splitToList(upc.getArgText(1));
					// -- Settings
					for(int i=0; i<aArgs.size(); i+=2) {
						Object attributeValue = null;

						// _MAX_CLIENTS is stored as a Long, and a non-numeric value skips only
						// that pair through continue. _DIE_ON_EMPTY becomes a Boolean that is true
						// only for the text true, ignoring case. Any other value stays a string.
						// Example: _MAX_CLIENTS|50|_DIE_ON_EMPTY|yes gives Long 50 and Boolean
						// false.
						if ("_MAX_CLIENTS".equals(aArgs.get(i))) {
							try {
								// If the setting value isn't a valid Long, this will throw
								// a NumberFormatException
								attributeValue = new Long((String)aArgs.get(i+1));
							} catch (NumberFormatException e) {
								log.error("Invalid setting [_MAX_CLIENTS] set when creating Room ["+upc.getArgText(0)+"] It "+
								"must be a valid Integer.");
								continue;
							}
						} else if ("_DIE_ON_EMPTY".equals(aArgs.get(i))) {
							attributeValue = Boolean.valueOf((String)aArgs.get(i+1)); 
						} else {
							attributeValue = aArgs.get(i+1);
						}

						// _PASSWORD is added with FLAG_NONE while every other setting is added
						// with FLAG_SHARED.
						if ("_PASSWORD".equals(aArgs.get(i))) {
							roomDef.addAttribute(new AttributeDef((String)aArgs.get(i), attributeValue, Attribute.FLAG_NONE));
						} else {
							roomDef.addAttribute(new AttributeDef((String)aArgs.get(i), attributeValue, Attribute.FLAG_SHARED));
						}
					}
				}

				// Establish characteristics of Room attributes
				if (!upc.isEmptyArg(2)) {
					// Attribute triples arrive as name|value|flags split on the literal pipe, so
					// the item count must be a multiple of three. A flags part that is not an
					// integer falls back to the two-argument AttributeDef constructor, so the
					// attribute is still added.
					String[] aArgs = upc.getArgText(2).split(DELIMITER_REGEX);
					// -- Attributes
					for(int i=0; i<aArgs.length; i+=3) {
						try {
							roomDef.addAttribute(new AttributeDef(aArgs[i], aArgs[i+1], Integer.parseInt(aArgs[i+2])));
						} catch (NumberFormatException e) {
							log.error("Bad flags value ["+aArgs[i+2]+"] creating room "+upc.getArgText(0)+".  " +
								"Assuming none.");
							roomDef.addAttribute(new AttributeDef(aArgs[i], aArgs[i+1]));
						}
					}
				}

				// Establish modules for the Room
				if(!upc.isEmptyArg(3)) {
					// Module pairs arrive as type|source; each pair becomes one ModuleDef attached
					// to the room.
					List aArgs = PipeUtil.splitToList(upc.getArgText(3));
					for(int i=0; i<aArgs.size(); i+=2) {
						ModuleDef moduleAttach = new ModuleDef();
						moduleAttach.setType((String)aArgs.get(i));
						moduleAttach.setSource((String)aArgs.get(i+1));
						roomDef.addModule(moduleAttach);						
					}					
				}

				// Only the two creation exceptions become status codes here;
				// RoomAlreadyExistsException maps to the same ROOM_EXISTS as the pre-check above.
				try {
					//** Create the room based on the room definition
					server.createRoom(roomDef);
					resultCode = "SUCCESS";
				} catch (RoomAlreadyExistsException e) {
					resultCode = "ROOM_EXISTS";
				} catch (CreateRoomException e) {
					log.error("Room creation failed.", e);
					resultCode = "ERROR";
				}
			}
		}catch(UnionSecurityException e) {
			// A denied creation check skips all parsing, so no RoomDef is built and the reply
			// carries PERMISSION_DENIED.
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.CREATE_ROOM.name()+"].",e);
			resultCode = "PERMISSION_DENIED";
		}

		// Send the result back to the client
		UPCMessage result = new UPCMessage(UPCMethod.S2C_CREATE_ROOM_RESULT.id);
		result.addArg(upc.getArgText(0), true);
		result.addArg(resultCode);
		client.send(result);
	}

	/**
	 * Gets a list of rooms
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getRoomList(UPCMessage upc, LocalClient client) {
		// Arguments 0 to 2 are passed straight to buildRoomListSnapshot and its result is sent as
		// is; a denied client gets no reply at all, only a log line.
		try {
			security.checkRoomListAccess(client);
			client.send(server.buildRoomListSnapshot(upc.getArgText(0), upc.getArgText(1), upc.getArgText(2)));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.ROOMLIST_ACCESS.name()+"].", e);
		}
	}

	/**
	 * Joins a room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void joinRoom(UPCMessage upc, LocalClient client) {
		// getLocalRoom runs inside the security call and throws RoomNotFoundException for an
		// unknown ID, so a missing room answers ROOM_NOT_FOUND before joinRoom is tried. Otherwise
		// the status is whatever client.joinRoom returns for the ID and argument 1.
		String roomId = upc.getArgText(0);
		// Built before the try so every outcome carries the room ID first and the status second.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_JOIN_ROOM_RESULT.id);
		result.addArg(roomId, true);
		try {
			security.checkJoinRoom(client, server.getLocalRoom(roomId));
			result.addArg(client.joinRoom(roomId, upc.getArgText(1)));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.JOIN_ROOM.name()+"] on room ["+roomId+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch (RoomNotFoundException e) {
			result.addArg("ROOM_NOT_FOUND");
		}
		client.send(result);
	}

	/**
	 * Sends a message to rooms
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void sendMessageToRooms(UPCMessage upc, LocalClient client) {
		// Arguments: 0 message name, 1 pipe list of room IDs, 2 the text true to include the
		// sender, 3 filter text, 4 onward payload. Each room is handled on its own, so a denied or
		// missing room is logged and the rest still receive the message; the sender gets no result
		// message.
		String roomList = upc.getArgText(1);
		String asDirect = upc.getArgText(2);
		String filter = upc.getArgText(3);

		// Only the exact text true counts; any other value, including a missing argument, uses the
		// Except variants that leave out the sender.
		boolean isDirect = "true".equals(asDirect);
		String clientID = client.getClientID();

		List rooms = PipeUtil.splitToList(roomList);
		for(int i=0; i<rooms.size(); i++) {
			// An entry ending in * selects many rooms: the qualifier from
			// Util.getQualiferFromFQName is passed to server.getRooms, and each returned room is
			// checked and messaged separately.
			if(((String)rooms.get(i)).endsWith("*")) {
				List applicableRooms = server.getRooms(Util.getQualiferFromFQName((String)rooms.get(i)));
				LocalRoom room;
				for(Iterator iter = applicableRooms.iterator(); iter.hasNext();) {
					room = (LocalRoom) iter.next();
					try {
						security.checkSendMessageToRoom(client, room);
						// Outgoing layout: message name, SCOPE_ROOM, sender ID, the room's
						// qualified ID, then every payload argument from index 4 copied with
						// getArgSource.
						UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
						message.addArg(upc.getArgSource(0));
						message.addArg(SCOPE_ROOM);
						message.addArg(clientID);
						message.addArg(room.getQualifiedID(), true);
						for(int j=4; j<upc.argSize(); j++) {
							message.addArg(upc.getArgSource(j));
						}

						if(isDirect) {
							// A new Filter is created from the same filter text for each room.
							room.sendRoomMessageFiltered(message, FilterFactory.create(filter));
						} else {
							room.sendRoomMessageExceptFiltered(client, message, FilterFactory.create(filter));							
						}
						
			  		// The ROOM_MESSAGE event carries the inbound UPC rather than the rebuilt
			  		// outgoing message, and fires only after the send.
			  		room.dispatchEvent("ROOM_MESSAGE", EventFactory.createRoomEvent(room, client, null, null, upc));
					} catch(UnionSecurityException se) {
						log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_ROOM.name()+"] on room ["+room.getQualifiedID()+"].", se);
					}
				}
			} else {
				try {
					// An unknown room ID throws RoomNotFoundException, which is logged as a
					// warning before the loop moves to the next entry.
					Room room = server.getLocalRoom((String)rooms.get(i));
					security.checkSendMessageToRoom(client, room);					
					UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
					message.addArg(upc.getArgSource(0));
					message.addArg(SCOPE_ROOM);
					message.addArg(clientID);
					message.addArg(room.getQualifiedID(), true);
					for(int j=4; j<upc.argSize(); j++) {
						message.addArg(upc.getArgSource(j));
					}

					if(isDirect) {
						server.getLocalRoom((String)rooms.get(i)).sendRoomMessageFiltered(message, FilterFactory.create(filter));
					} else {
						server.getLocalRoom((String)rooms.get(i)).sendRoomMessageExceptFiltered(client, message, FilterFactory.create(filter));
					}
					room.dispatchEvent("ROOM_MESSAGE", EventFactory.createRoomEvent(room, client, null, null, upc));
				} catch(UnionSecurityException se) {
					log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_ROOM.name()+"] on room ["+rooms.get(i)+"].", se);
				} catch(RoomNotFoundException e) {
					log.warn("A message to rooms with message ["+upc.getArgText(0)+"] from client ["+client.getClientID()+"] specified a room that wasn't found ["+rooms.get(i)+"].");
				}
			}
		}
	}

	/**
	 * Send a message to clients
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void sendMessageToClients(UPCMessage upc, LocalClient client) {
		// One permission check covers every recipient. The outgoing message is built once, with an
		// empty room field and payload from index 3, because argument 2 here is the filter;
		// unknown client IDs are logged and skipped, and the sender gets no result message.
		try {
			security.checkSendMessageToClient(client);

			// Get the list of client ids
			String clientList = upc.getArgText(1);
			String clientID = client.getClientID();
			UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
			message.addArg(upc.getArgSource(0));
			message.addArg(SCOPE_CLIENT);
			message.addArg(clientID);
			message.addArg("");
			// Add the rest of the message args that came with the original message
			for(int i=3; i<upc.argSize(); i++) {
				message.addArg(upc.getArgSource(i));
			}

			// The filter is created once and shared by all recipients, while the room path creates
			// one per room.
			Filter filter = FilterFactory.create(upc.getArgText(2));

			List clients = PipeUtil.splitToList(clientList);
			for(int i=0; i<clients.size(); i++) {
				try {
					server.getClientByID((String)clients.get(i)).sendFiltered(message, filter);
				} catch(ClientNotFoundException e) {
					log.warn("A message to clients with message ["+upc.getArgText(0)+"] from client ["+client.getClientID()+"] specified a client that wasn't found ["+clients.get(i)+"].");
				}
			}
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_CLIENT.name()+"].", e);
		}
	}

	/**
	 * Send a message to the server
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void sendMessageToServer(UPCMessage upc, LocalClient client) {
		// Broadcasts to the server's clients, filtered by argument 2; argument 1 equal to true
		// includes the sender. The payload starts at index 3 and the room field is empty.
		try {
			security.checkSendMessageToServer(client);
			String clientID = client.getClientID();
			boolean isDirect = "true".equals(upc.getArgText(1));
			UPCMessage message = new UPCMessage(UPCMethod.S2C_RECEIVE_MESSAGE.id);
			message.addArg(upc.getArgSource(0));
			message.addArg(SCOPE_SERVER);
			message.addArg(clientID);
			message.addArg("");
			for(int j=3; j<upc.argSize(); j++) {
				message.addArg(upc.getArgSource(j));
			}
			if(isDirect) {
				server.broadcastFiltered(message, FilterFactory.create(upc.getArgText(2)));
			} else {
				server.broadcastExceptFiltered(client, message, FilterFactory.create(upc.getArgText(2)));
			}
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_SERVER.name()+"].", e);
		}
	}

	/**
	 * Leave a room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void leaveRoom(UPCMessage upc, LocalClient client) {
		// The status is whatever client.leaveRoom returns. Unknown rooms answer ROOM_NOT_FOUND and
		// any other exception is logged and answered ERROR, so each path sends one
		// S2C_LEAVE_ROOM_RESULT echoing the room ID.
		String roomID = upc.getArgText(0);
		try {
			String code = client.leaveRoom(roomID);
			UPCMessage response = new UPCMessage(UPCMethod.S2C_LEAVE_ROOM_RESULT.id);
			response.addArg(upc.getArgSource(0));
			response.addArg(code);
			client.send(response);
		} catch (RoomNotFoundException e) {
			UPCMessage response = new UPCMessage(UPCMethod.S2C_LEAVE_ROOM_RESULT.id);
			response.addArg(upc.getArgSource(0));
			response.addArg("ROOM_NOT_FOUND");
			client.send(response);
		} catch (Exception e) {
			log.error("Error leaving room.", e);
			UPCMessage response = new UPCMessage(UPCMethod.S2C_LEAVE_ROOM_RESULT.id);
			response.addArg(upc.getArgSource(0));
			response.addArg("ERROR");
			client.send(response);
		}
	}

	/**
	 * Set a client attribute
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void setClientAttribute(UPCMessage upc, LocalClient client) {
		// Arguments: 0 client ID, 1 account ID, 2 name, 3 value, 4 scope, 5 option flags. The
		// FLAG_PERSISTENT bit selects the target: clear writes the live client's attribute, set
		// writes the account's attribute, and the other ID is then only echoed.
		String clientID = upc.getArgText(0);
		String accountID = upc.getArgText(1);
		String attrName = upc.getArgText(2);
		String attrValue = upc.getArgText(3);
		String scopeId = upc.getArgText(4);
		// A missing scope becomes the empty string, the same scope the room attribute handlers
		// use.
		scopeId = null == scopeId ? "" : scopeId;
		int attrOptions = 0;

		// Make sure the provided attribute options is a valid integer. If not,
		// default to 0.
		try {
			// A non-numeric options argument is logged and left at 0, meaning a non-persistent
			// client attribute without the server-only bit. A missing argument also lands here,
			// since parseInt(null) throws NumberFormatException.
			attrOptions = Integer.parseInt(upc.getArgText(5));
		} catch (NumberFormatException e) {
			log.error("[attrOptions] argument for u3 (SET_CLIENT_ATTR) for attribute ["+attrName+"] was not a valid integer.  Ignored.",e);
		}

		// The reply echoes scope, client ID, account ID, name and the raw options text before a
		// single status is appended.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_SET_CLIENT_ATTR_RESULT.id);
		result.addArg(upc.getArgSource(4));
		result.addArg(clientID);
		result.addArg(upc.getArgSource(1));
		result.addArg(upc.getArgSource(2));
		result.addArg(upc.getArgText(5));																	

		if(attrName != null) {
			Account user = null;

			try {
				// Ensure that the user isn't trying to set a value for a server only attribute
				if((attrOptions & Attribute.FLAG_SERVER_ONLY) != 0) {
					result.addArg("SERVER_ONLY");
					client.send(result);
					return;
				}

				// Client attribute modification will target an object differently, depending on if we wish
				// to target the client, or the account. A client can have different properties that need to
				// be assigned, and properties on their account.

				if((attrOptions & Attribute.FLAG_PERSISTENT) == 0) {
					// Example: options 0 with client ID c1 updates client c1 after checking the
					// caller may modify it; options with FLAG_PERSISTENT set look up the account
					// from argument 1 instead.
					Client targetClient = server.getClientByID(clientID);
					security.checkModifyClientAttribute(client, targetClient);
					targetClient.setAttribute(attrName, attrValue, scopeId, attrOptions);
				} else if((attrOptions & Attribute.FLAG_PERSISTENT) != 0) {
					user = server.getAccount(accountID);
					security.checkModifyAccountAttribute(client, user);
					user.setAttribute(attrName, attrValue, scopeId, attrOptions);
				}
				result.addArg("SUCCESS");
			}catch(UnionSecurityException e) {
				log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_CLIENT_ATTRIBUTE.name()+"].", e);
				result.addArg("PERMISSION_DENIED");
			}catch(ClientNotFoundException e) {
				log.warn("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("CLIENT_NOT_FOUND");
			}catch(AccountNotFoundException e) {
				log.warn("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("ACCOUNT_NOT_FOUND");
			}catch(ServerOnlyAttributeException e) {
				log.warn("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("SERVER_ONLY");
			}catch(ImmutableAttributeException e) {
				log.warn("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("IMMUTABLE");
			}catch(EvaluationFailedAttributeException e) {
				log.warn("Exception evaluating attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("EVALUATION_FAILED");
			}catch(AttributeException e) {
				log.warn("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("ERROR");
			}catch(Exception e) {
				log.error("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
				result.addArg("ERROR");
			} finally {
				// Accounts loaded from the server are disposed after each use, here and in the
				// other account handlers, whether or not the update succeeded.
				if(user != null) {
					user.dispose();
				}
			}
		}	else {
			// A missing attribute name skips every lookup and answers ERROR.
			log.error("Attribute name is null.");
			result.addArg("ERROR");
		}
		client.send(result);
	}

	/**
	 * Set a room attribute
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void setRoomAttribute(UPCMessage upc, LocalClient client) {
		// Names starting with an underscore are treated as room settings and need the settings
		// permission, other names need the attribute permission. The attribute is always written
		// with the empty scope.
		String roomID = upc.getArgText(0);
		String attrName = upc.getArgText(1);
		String attrValue = upc.getArgText(2);
		int attrOptions = 0;

		// Make sure the provided attribute options is a valid integer. If not,
		// default to 0.
		try {
			// Same parsing rule as setClientAttribute: a missing or non-numeric options argument
			// leaves the options at 0.
			attrOptions = Integer.parseInt(upc.getArgText(3));
		} catch (NumberFormatException e) {
			log.error("[attrOptions] argument for u5 (SET_ROOM_ATTR) for attribute ["+attrName+"] was not a valid integer.  Ignored.",e);
		}

		UPCMessage result = new UPCMessage(UPCMethod.S2C_SET_ROOM_ATTR_RESULT.id);
		result.addArg(upc.getArgSource(0));
		result.addArg(upc.getArgSource(1));
		try {
			Room room = server.getLocalRoom(roomID);

			// A missing name throws on startsWith and is answered ERROR by the final catch.
			if(attrName.startsWith("_")) {
				security.checkModifyRoomSetting(client, room);
			} else {
				security.checkModifyRoomAttribute(client, room);
			}

			// Ensure that the user isn't trying to set a value for a server only attribute
			if((attrOptions & Attribute.FLAG_SERVER_ONLY) != 0) {
				result.addArg("SERVER_ONLY");
				client.send(result);
				return;
			}

			room.setAttribute(attrName, attrValue, "", attrOptions);
			result.addArg("SUCCESS");
		}catch(UnionSecurityException e) {
			if(attrName.startsWith("_")) {
				log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_ROOM_SETTING.name()+"] on room ["+roomID+"].", e);
			} else {
				log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_ROOM_ATTRIBUTE.name()+"] on room ["+roomID+"].", e);
			}
			result.addArg("PERMISSION_DENIED");
		}catch(RoomNotFoundException e) {
			log.info("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
			result.addArg("ROOM_NOT_FOUND");
		}catch(ServerOnlyAttributeException e) {
			log.info("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
			result.addArg("SERVER_ONLY");
		}catch(ImmutableAttributeException e) {
			log.info("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
			result.addArg("IMMUTABLE");
		}catch(Exception e) {
			log.error("Exception setting attribute ["+attrName+"="+attrValue+"]", e);
			result.addArg("ERROR");
		}
		client.send(result);
	}

	/**
	 * Remove a room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeRoom(UPCMessage upc, LocalClient client) {
		// The status comes from server.shutdownRoom, given the room ID and argument 1. The room is
		// looked up first so the permission check can inspect it, and an unknown ID answers
		// ROOM_NOT_FOUND.
		String roomID = upc.getArgText(0);
		String whoID = upc.getArgText(1);
		UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_RESULT.id);
		result.addArg(upc.getArgSource(0));
		try {
			LocalRoom room = server.getLocalRoom(roomID);
			security.checkRemoveRoom(client, room);
			result.addArg(server.shutdownRoom(roomID, whoID));
		} catch (RoomNotFoundException e) {
			result.addArg("ROOM_NOT_FOUND");
		} catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.REMOVE_ROOM.name()+"] on room ["+roomID+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch (Exception e) {
			result.addArg("ERROR");
			log.error("Error Removing Room." , e);
		}
		client.send(result);
	}

	/**
	 * watch for rooms
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void watchForRooms(UPCMessage upc, LocalClient client) {
		// On success nothing is sent from here; any reply comes from client.watchForRooms. Only a
		// denial is answered directly, echoing both arguments with PERMISSION_DENIED.
		try {
			security.checkRoomListAccess(client);
			client.watchForRooms(upc.getArgText(0), upc.getArgText(1));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.ROOMLIST_ACCESS.name()+"].", e);
			UPCMessage result = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ROOMS_RESULT.id);
			result.addArg(upc.getArgText(0), true);
			result.addArg(upc.getArgText(1));
			result.addArg("PERMISSION_DENIED");
			client.send(result);
		}
	}

	/**
	 * stop watching for rooms
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopWatchingForRooms(UPCMessage upc, LocalClient client) {
		// No permission check and no reply from here; both arguments go to the client's own
		// method.
		client.stopWatchingForRooms(upc.getArgText(0), upc.getArgText(1));
	}

	/**
	 * Get a client count snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getClientCountSnapshot(UPCMessage upc, LocalClient client) {
		// Sends two messages on success, the snapshot with the request ID and current client count
		// followed by a SUCCESS result. If anything throws, an ERROR result is sent, possibly
		// after the snapshot has already gone out.
		try {
			UPCMessage snapshot = new UPCMessage(UPCMethod.S2C_CLIENTCOUNT_SNAPSHOT.id);
			snapshot.addArg(upc.getArgSource(0));
			snapshot.addArg(server.getNumClients());
			client.send(snapshot);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_CLIENTCOUNT_SNAPSHOT_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg("SUCCESS");
			client.send(result);
		} catch (Exception e) {
			log.error("Exception getting number of clients.", e);
			UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_CLIENTCOUNT_SNAPSHOT_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg("ERROR");
			client.send(result);
		}
	}

	/**
	 * login
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void login(UPCMessage upc, LocalClient client) {
		// The status comes from client.login on arguments 0 and 1 after the login permission
		// check; the reply echoes argument 0.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_LOGIN_RESULT.id);
		String resultCode;
		try {
			security.checkLogin(client);
			resultCode = client.login(upc.getArgText(0), upc.getArgText(1));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.LOGIN.name()+"].", e);
			resultCode = "PERMISSION_DENIED";
		} catch (Exception e) {
			log.error("Exception logging in client ["+client.getClientID()+"].", e);
			resultCode = "ERROR";
		}
		result.addArg(upc.getArgSource(0));
		result.addArg(resultCode);
		client.send(result);
	}

	/**
	 * logoff
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void logoff(UPCMessage upc, LocalClient client) {
		// Argument 0 is used both to find a logged-in client and to load an account, so it must
		// name an account with a live login. The permission check compares the caller with that
		// account, then the target client's logoff runs with argument 1. Example: a name with no
		// live login answers NOT_LOGGED_IN before the account is read.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_LOGOFF_RESULT.id);
		String resultCode;
		Client targetClient = null;
		Account user = null;

		try {
			targetClient = server.getLoggedInClient(upc.getArgText(0));
			user = server.getAccount(upc.getArgText(0));

			security.checkLogoff(client, user);

			resultCode = targetClient.logoff(upc.getArgText(1));
		} catch (ClientNotFoundException e) {
			resultCode = "NOT_LOGGED_IN";
		} catch (AccountNotFoundException e) {
			resultCode = "ACCOUNT_NOT_FOUND";
		} catch (UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.LOGOFF.name()+"].", e);
			resultCode = "PERMISSION_DENIED";
		} catch (Exception e) {
			log.error("Exception logging off client ["+client.getClientID()+"].", e);
			resultCode = "ERROR";
		} finally {
			if(user != null) {
				user.dispose();
			}
		}
		result.addArg(upc.getArgSource(0));
		result.addArg(resultCode);
		client.send(result);
	}

	/**
	 * create account
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void createAccount(UPCMessage upc, LocalClient client) {
		// After the permission check, server.createAccount returns the status for arguments 0 and
		// 1; any other exception answers ERROR.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_CREATE_ACCOUNT_RESULT.id);
		String resCode;
		try {
			security.checkCreateAccount(client);
			resCode = server.createAccount(upc.getArgText(0), upc.getArgText(1));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.CREATE_ACCOUNT.name()+"].", e);
			resCode = "PERMISSION_DENIED";
		} catch (Exception e) {
			resCode = "ERROR";
			log.error("Exception creating account.", e);
		}
		result.addArg(upc.getArgSource(0));
		result.addArg(resCode);
		client.send(result);
	}

	/**
	 * remove account
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeAccount(UPCMessage upc, LocalClient client) {
		// The account is loaded first so the permission check can inspect it, then
		// server.removeAccount runs with the ID text and argument 1; the loaded account is
		// disposed in finally either way.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ACCOUNT_RESULT.id);
		result.addArg(upc.getArgSource(0));
		Account user = null;
		try {
			user = server.getAccount(upc.getArgText(0));
			security.checkRemoveAccount(client, user);
			result.addArg(server.removeAccount(upc.getArgText(0), upc.getArgText(1)));
		}catch(AccountNotFoundException e) {
			result.addArg("ACCOUNT_NOT_FOUND");
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.REMOVE_ACCOUNT.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		}catch (Exception e) {
			log.error("Exception removing account.", e);
			result.addArg("ERROR");
		}finally {
			if(user != null) {
				user.dispose();
			}
		}
		client.send(result);
	}

	/**
	 * change account password
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void changeAccountPassword(UPCMessage upc, LocalClient client) {
		// The status comes entirely from server.changeAccountPassword with arguments 0 to 2; any
		// exception answers ERROR.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_CHANGE_ACCOUNT_PASSWORD_RESULT.id);
		String resCode;
		try {
			resCode = server.changeAccountPassword(upc.getArgText(0), upc.getArgText(1), upc.getArgText(2));
		}catch (Exception e) {
			log.error("Exception changing account password.", e);
			resCode = "ERROR";
		}
		result.addArg(upc.getArgSource(0));
		result.addArg(resCode);
		client.send(result);
	}

	/**
	 * syncTime
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void syncTime(UPCMessage upc, LocalClient client) {
		// Replies with the server clock in milliseconds since the epoch; the request arguments are
		// not read.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_SERVER_TIME_UPDATE.id);
		result.addArg(System.currentTimeMillis());
		client.send(result);
	}

	/**
	 * get a room snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getRoomSnapshot(UPCMessage upc, LocalClient client) {
		// Arguments: 0 request ID, 1 room ID, 2 password. After the info-access check, a room
		// whose _PASSWORD attribute is non-empty needs a matching password unless the caller is an
		// admin. On success the SUCCESS result is sent before the snapshot itself.
		String roomID = upc.getArgText(1);
		String roomPassword = upc.getArgText(2);

		UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_ROOM_SNAPSHOT_RESULT.id);
		result.addArg(upc.getArgText(0));
		result.addArg(upc.getArgSource(1));

		try {
			LocalRoom room = server.getLocalRoom(roomID);
			security.checkRoomInfoAccess(client, room);

			Attribute attr = room.getAttribute("_PASSWORD");
			// Example: with password x set and a non-admin caller, an empty argument 2 gives
			// AUTHORIZATION_REQUIRED, y gives AUTHORIZATION_FAILED and x gets the snapshot; an
			// admin gets it with any password.
			if(attr != null && !"".equals(attr.nullSafeGetValue())) {
				if(!client.isAdmin() && (roomPassword == null || roomPassword.length() == 0)) {
					result.addArg("AUTHORIZATION_REQUIRED");
					client.send(result);
				} else if(!client.isAdmin() && !roomPassword.equals(attr.nullSafeGetValue())) {
					result.addArg("AUTHORIZATION_FAILED");
					client.send(result);
				} else {
					// The snapshot is built with the caller's update levels for this room, the
					// values stored by setRoomUpdateLevels.
					UPCMessage snapshot = room.buildSnapshot(upc.getArgText(0), client.getUpdateLevels(roomID));
					result.addArg("SUCCESS");
					client.send(result);
					client.send(snapshot);
				}
			} else {
				UPCMessage snapshot = room.buildSnapshot(upc.getArgText(0), client.getUpdateLevels(roomID));
				result.addArg("SUCCESS");
				client.send(result);
				client.send(snapshot);
			}
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_ROOM.name()+"] on room ["+roomID+"].", e);
			result.addArg("PERMISSION_DENIED");
			client.send(result);
		} catch (RoomNotFoundException e) {
			result.addArg("ROOM_NOT_FOUND");
			client.send(result);
			log.warn("Snapshot request from client ["+client.getClientID()+"] specified a room that wasn't found ["+roomID+"]");
		} catch (Exception e) {
			result.addArg("ERROR");
			client.send(result);
			log.info("Snapshot request from client ["+client.getClientID()+"] for Sync Room ["+roomID+"] failed.", e);
		}
	}

	/**
	 * observe Room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void observeRoom(UPCMessage upc, LocalClient client) {
		// The room is looked up for the access check, so an unknown ID answers ROOM_NOT_FOUND;
		// otherwise client.observeRoom with the password argument supplies the status.
		String roomID = upc.getArgText(0);
		String roomPassword = upc.getArgText(1);
		UPCMessage result = new UPCMessage(UPCMethod.S2C_OBSERVE_ROOM_RESULT.id);
		result.addArg(upc.getArgSource(0));
		try {
			security.checkRoomInfoAccess(client, server.getLocalRoom(roomID));
			result.addArg(client.observeRoom(roomID, roomPassword));
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_MESSAGE_TO_ROOM.name()+"] on room ["+roomID+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch (RoomNotFoundException e) {
			result.addArg("ROOM_NOT_FOUND");
		} catch (Exception e) {
			log.error("Exception trying to observe room ["+roomID+"].", e);
			result.addArg("ERROR");
		}
		client.send(result);
	}

	/**
	 * stop Observing Room
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopObservingRoom(UPCMessage upc, LocalClient client) {
		// No permission check runs; client.stopObservingRoom supplies the status, and unknown
		// rooms or other failures are still answered with a result.
		String roomID = upc.getArgText(0);
		UPCMessage result;
		try {
			result = new UPCMessage(UPCMethod.S2C_STOP_OBSERVING_ROOM_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg(client.stopObservingRoom(roomID));
			client.send(result);
		} catch (RoomNotFoundException e) {
			result = new UPCMessage(UPCMethod.S2C_STOP_OBSERVING_ROOM_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg("ROOM_NOT_FOUND");
			client.send(result);
		} catch(Exception e) {
			log.error("Exception trying to stop observation of room ["+roomID+"].", e);
			result = new UPCMessage(UPCMethod.S2C_STOP_OBSERVING_ROOM_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg("ERROR");
			client.send(result);
		}

	}

	/**
	 * set Room Update levels
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void setRoomUpdateLevels(UPCMessage upc, LocalClient client) {
		// Argument 1 must be an integer; a bad value throws NumberFormatException up to
		// processMessage's catch. No reply is sent either way.
		client.setUpdateLevels(upc.getArgText(0), Integer.parseInt(upc.getArgText(1)));
	}

	/**
	 * client Hello
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void clientHello(UPCMessage upc, LocalClient client) {
		// If the client was ready, we've already seen this message, so ignore it.
		if(client.isReady()) {
			// A ready client has already completed the hello, so the repeat is logged and dropped.
			log.info("Client ["+client.getClientID()+"] has already sent a u65 (CLIENT_HELLO). Ingoring additional sends.");
			return;
		}

		// The handshake has two phases. In the first, the version check and SERVER_HELLO reply,
		// any exception disconnects the client. In the second, metadata, built-in attributes and
		// the ready message, failures are only logged. After the second phase the client is marked
		// ready and reported to the server.
		String clientUPCVersion = null;
		try {
			// The gateway records client type and UPC version before any parsing, so even a
			// malformed version is counted.
			client.getGateway().recordClient(upc.getArgText(0), upc.getArgText(2));

			// Check the clients UPC protocol version with respect to the server version
			boolean compatibleUPCVersion;
			boolean incompatibleUPCVersion;
			clientUPCVersion = upc.getArgText(2);

			// The version must be three dot-separated integers; fewer parts or non-numbers throw
			// and take the disconnect path. Example: with server version 2.1.3, a client on 2.1.0
			// stays connected but is sent false as compatible, while a client on 3.0.0 is sent the
			// hello and then shut down.
			String[] version = clientUPCVersion.split("\\.");
			int clientUPCMajor = Integer.parseInt(version[0]);
			int clientUPCMinor = Integer.parseInt(version[1]);
			int clientUPCPatch = Integer.parseInt(version[2]);
			if(clientUPCMajor == ServerInfo.getMajor() && clientUPCMinor == ServerInfo.getMinor()) {
				// Only a differing patch level: keep the client, but report it as not fully compatible
				compatibleUPCVersion = clientUPCPatch == ServerInfo.getPatch();
				incompatibleUPCVersion = false;
			} else {
				compatibleUPCVersion = false;
				incompatibleUPCVersion = true;
			}

			UPCMessage result = new UPCMessage(UPCMethod.S2C_SERVER_HELLO.id);
			// SERVER_HELLO carries the server version string, session ID, server UPC version, the
			// compatibility flag, then the cluster affinity address and duration.
			result.addArg(ServerInfo.getVersionString(), true);
			result.addArg(client.getSessionId());
			result.addArg(ServerInfo.getUpcVersion());
			result.addArg(compatibleUPCVersion);
			result.addArg(clusterManager.getAffinityAddress());
			result.addArg(clusterManager.getAffinityDuration());
			client.send(result);

			// The hello goes out before the shutdown, so an incompatible client still receives the
			// server's UPC version.
			if(incompatibleUPCVersion) {
				log.info("Client ["+client.getClientID()+"] using incompatible UPC version ["+clientUPCVersion+"]. Disconnecting client.");
				client.shutdown();
				return;
			}
		} catch (Exception e) {
			log.error("Client ["+client.getClientID()+"] from ["+client.getAddress()+"] sent ["+clientUPCVersion+"] as UPC version but an exception occurred. Disconnecting client.", e);
			// The fallback hello uses an empty session ID and false for compatibility before the
			// client is shut down.
			UPCMessage result = new UPCMessage(UPCMethod.S2C_SERVER_HELLO.id);
			result.addArg(ServerInfo.getVersionString());
			result.addArg("");
			result.addArg(ServerInfo.getUpcVersion());
			result.addArg(false);
			result.addArg(clusterManager.getAffinityAddress());
			result.addArg(clusterManager.getAffinityDuration());
			client.send(result);
			client.shutdown();
			return;
		}

		try {
			// Send metadata to the client
			UPCMessage metaDataMsg = new UPCMessage(UPCMethod.S2C_CLIENT_METADATA.id);
			metaDataMsg.addArg(client.getClientID());
			client.send(metaDataMsg);

			// _CT holds the hello time in milliseconds and _IP the client's address; the following
			// attributes record the gateway ID and type, the connection's client ID, and the three
			// hello arguments.
			client.setAttribute("_CT", System.currentTimeMillis(), "", 36);
			client.setAttribute("_IP", client.getAddress(), "", Attribute.FLAG_IMMUTABLE);
			client.setAttribute("_GATEWAY_ID", client.getGateway().getContext().getServiceDef().getId(), "", 96);
			client.setAttribute("_GATEWAY_TYPE", client.getGateway().getContext().getServiceDef().getType(), "", 96);
			client.setAttribute("_CONNECTION_TYPE", client.getClientIO().getClientId(), "", 96);
			client.setAttribute("_CLIENT_TYPE", upc.getArgText(0), "", 96);					
			client.setAttribute("_USERAGENT", upc.getArgText(1), "", 96);									
			client.setAttribute("_UPC_VERSION", upc.getArgText(2), "", 96);		
			client.updateRolesAttribute();
			// Send the ready message
			client.send(UPCMessage.MSG_CLIENT_READY);
		} catch (Exception e) {
			log.error("Exception while responding to Client Hello.  Client may not be functional.", e);
		}

		// Marked ready even when the second phase threw, so a failed setup still blocks any later
		// hello.
		client.markReady();
		server.onClientReady(client);
	}
	

	/**
	 * remove a room Attribute
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeRoomAttribute(UPCMessage upc, LocalClient client) {
		// Same underscore rule as setRoomAttribute. Only the empty scope is read and removed, and
		// a name not present there answers ATTR_NOT_FOUND; every path sends one
		// S2C_REMOVE_ROOM_ATTR_RESULT echoing room ID and name.
		String roomID = upc.getArgText(0);
		String attrName = upc.getArgText(1);
		try {
			Room room = server.getLocalRoom(roomID);

			if(attrName.startsWith("_")) {
				security.checkModifyRoomSetting(client, room);
			} else {
				security.checkModifyRoomAttribute(client, room);
			}

			if(room.getAttribute(attrName, "") != null) {
				room.removeAttribute(attrName, "");
				UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_ATTR_RESULT.id);
				result.addArg(upc.getArgSource(0));
				result.addArg(upc.getArgSource(1));
				result.addArg("SUCCESS");
				client.send(result);				
			} else {
				UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_ATTR_RESULT.id);
				result.addArg(upc.getArgSource(0));
				result.addArg(upc.getArgSource(1));
				result.addArg("ATTR_NOT_FOUND");
				client.send(result);
			}
		} catch(RoomNotFoundException e) {
			UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_ATTR_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			result.addArg("ROOM_NOT_FOUND");
			client.send(result);
		} catch(UnionSecurityException e) {
			if(attrName.startsWith("_")) {
				log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_ROOM_SETTING.name()+"] on room ["+roomID+"].", e);
			} else {
				log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_ROOM_ATTRIBUTE.name()+"] on room ["+roomID+"].", e);
			}
			UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_ATTR_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			result.addArg("PERMISSION_DENIED");
			client.send(result);
		} catch (Exception e) {
			log.error("Exception removing room attribute.", e);
			UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROOM_ATTR_RESULT.id);
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			result.addArg("ERROR");
			client.send(result);
		}
	}

	/**
	 * remove a client Attribute
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeClientAttribute(UPCMessage upc, LocalClient client) {
		// A non-empty client ID targets that client; otherwise a non-empty account ID targets that
		// account; with both empty the reply is ERROR. The reply echoes scope, client ID, account
		// ID and name, then the removed attribute's flags or an empty string, then the status.
		String clientID = upc.getArgText(0);
		String accountID = upc.getArgText(1);
		String attrName = upc.getArgText(2);
		String scope = upc.getArgText(3);
		UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_CLIENT_ATTR_RESULT.id);
		result.addArg(upc.getArgSource(3));
		result.addArg(upc.getArgSource(0));
		result.addArg(upc.getArgSource(1));
		result.addArg(upc.getArgSource(2));

		AttributeHolder target = null;

		try {
			// "".equals is false for null, so a missing client ID argument still takes the client
			// branch.
			if(!"".equals(clientID)) {
				target = server.findClient(clientID);
				security.checkModifyClientAttribute(client, (Client)target);
			} else if(!"".equals(accountID)) {
				target = server.getAccount(accountID);
				security.checkModifyAccountAttribute(client, (Account)target);
			} else {
				result.addArg("");
				result.addArg("ERROR");
				client.send(result);
				return;
			}

			// The flags are read before removal so they can be reported after the attribute is
			// gone.
			Attribute attr = target.getAttribute(attrName, scope);
			if(attr != null) {
				target.removeAttribute(attrName, scope);
				result.addArg(attr.getFlags());
				result.addArg("SUCCESS");				
			} else {
				result.addArg("");				
				result.addArg("ATTR_NOT_FOUND");
			}
		} catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODIFY_CLIENT_ATTRIBUTE.name()+"].", e);
			result.addArg("");			
			result.addArg("PERMISSION_DENIED");
		} catch(ClientNotFoundException e) {
			result.addArg("");			
			result.addArg("CLIENT_NOT_FOUND");
		} catch(AccountNotFoundException e) {
			result.addArg("");			
			result.addArg("ACCOUNT_NOT_FOUND");
		} catch (Exception e) {
			log.error("Exception removing client attribute.", e);
			result.addArg("");
			result.addArg("ERROR");
		} finally {
			// Only UserAccount targets are disposed; a client target is left as is.
			if(target instanceof UserAccount) {
				((UserAccount)target).dispose();
			}
		}
		client.send(result);
	}

	/**
	 * send room module message
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void sendRoomModuleMessage(UPCMessage upc, LocalClient client) {
		// The whole inbound UPC is wrapped in a ServerMessage and handed to the room's modules
		// together with the sender. No reply is sent; missing rooms and denials are only logged.
		String roomID = null;
		try {
			roomID = upc.getArgText(0);
			LocalRoom room = server.getLocalRoom(roomID);
			security.checkSendRoomModuleMessage(client, room);
			room.dispatchModuleMessage(new ServerMessage(upc), client);
		} catch (RoomNotFoundException e) {
			log.warn("A room module message with message ["+upc.getArgText(1)+"] from client ["+client.getClientID()+"] specified a room that wasn't found ["+roomID+"].");
		} catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_ROOM_MODULE_MESSAGE.name()+"] on room ["+roomID+"].", e);
		}
	}

	/**
	 * send Server Module Message
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void sendServerModuleMessage(UPCMessage upc, LocalClient client) {
		// Argument 0 names a server module. Script modules receive the message through
		// invokeModuleMessage; any other module needs a public method named after the message that
		// takes (Message, Client), found by reflection. Lookup and invocation failures are logged
		// and nothing is sent back.
		try {
			security.checkSendServerModuleMessage(client);
			// Establish a handle to the module
			String moduleName = upc.getArgText(0);
			Module module = null;
			try {
				module = server.getModule(moduleName);
			} catch (ModuleNotFoundException e) {
				log.warn("A server module message with message ["+upc.getArgText(1)+"] from client ["+client.getClientID()+"] specified a module that wasn't found ["+moduleName+"].");
				return;
			}

			// Establish the message class
			ServerMessage message = new ServerMessage(upc);

			try {
				// Handle if this is a module message for a scripted module
				if(ScriptWrapperModule.class.isAssignableFrom(module.getClass())) {
					ScriptWrapperModule scriptWrapper = (ScriptWrapperModule) module;
					scriptWrapper.invokeModuleMessage(message, client);
				} else {
					// Dispatch the Server message
					Method method = module.getClass().getMethod(message.getMessageName(), new Class[]{Message.class, Client.class});
					method.invoke(module, new Object[]{message, client});
				}
			}catch(Exception e) {
				log.error("SendServerModuleMessage error invoking method ["+message.getMessageName()+"] on module ["+moduleName+"].", e);
			}
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SEND_SERVER_MODULE_MESSAGE.name()+"].", e);
		}
	}

	/**
	 * get client list snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getClientListSnapshot(UPCMessage upc, LocalClient client) {
		// Flattens every client into clientID|userID items joined by pipes, then removes the
		// trailing pipe. Example: two clients give a|u1|b|u2, and no clients give the empty
		// string. A denied caller gets no reply.
		try {
			security.checkClientListAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_CLIENTLIST_SNAPSHOT.id);
			result.addArg(upc.getArgText(0));
			Set clientlist = server.getClients();

			StringBuilder clients = new StringBuilder(128);
			for (Iterator iter = clientlist.iterator(); iter.hasNext();) {
				Client cli = (Client) iter.next();
				clients.append(cli.getClientID()).append("|").append(cli.getUserID()).append("|");
			}

			if (!clientlist.isEmpty()) {
				clients.deleteCharAt(clients.length() - 1);
			}

			result.addArg(clients.toString(), true);
			client.send(result);
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.CLIENTLIST_ACCESS.name()+"].", e);
		}
	}

	/**
	 * get account list snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getAccountListSnapshot(UPCMessage upc, LocalClient client) {
		// Joins the account names from server.getUsers with pipes and removes the trailing pipe,
		// so an empty list yields the empty string. A denied caller gets no reply.
		try {
			security.checkAccountListAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_ACCOUNTLIST_SNAPSHOT.id);
			result.addArg(upc.getArgText(0));
			List usernames = server.getUsers();

			StringBuilder usersStr = new StringBuilder(256);
			for (Iterator iter = usernames.iterator(); iter.hasNext();) {
				String user = (String) iter.next();
				usersStr.append(user).append("|");
			}

			if (!usernames.isEmpty()) {
				usersStr.deleteCharAt(usersStr.length() - 1);
			}
			result.addArg(usersStr.toString(), true);
			client.send(result);
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.ACCOUNTLIST_ACCESS.name()+"].", e);
		}
	}

	/**
	 * watch for clients
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void watchForClients(UPCMessage upc, LocalClient client) {
		// Registers the caller as a client watcher. On SUCCESS the full list snapshot is sent
		// before this result, because getClientListSnapshot sends at once.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_WATCH_FOR_CLIENTS_RESULT.id);
		String resultCode;
		try {
			security.checkClientListAccess(client);
			resultCode = server.addClientWatcher(client);
			result.addArg(resultCode);
			if("SUCCESS".equals(resultCode)) {
				getClientListSnapshot(upc, client);
			}
		}catch(UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
		}catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for clients.", e);
		}
		client.send(result);
	}

	/**
	 * stop watching for clients
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopWatchingForClients(UPCMessage upc, LocalClient client) {
		// No permission check; server.removeClientWatcher supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_CLIENTS_RESULT.id);
		try {
			String resultCode = server.removeClientWatcher(client);
			result.addArg(resultCode);
		}catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error stopping client from watching for clients.", e);
		}
		client.send(result);
	}

	/**
	 * get client snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getClientSnapshot(UPCMessage upc, LocalClient client) {
		// Argument 0 is the request ID and 1 the target client ID; the snapshot is sent before
		// SUCCESS. The catch pads the reply up to two echoed arguments so the status lands third.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_CLIENT_SNAPSHOT_RESULT.id);
		try {
			result.addArg(upc.getArgText(0));
			result.addArg(upc.getArgText(1));

			try {
				UPCMessage snapshot = server.getClientByID(upc.getArgText(1)).createSnapshot(upc.getArgText(0));
				client.send(snapshot);
				result.addArg("SUCCESS");
			} catch (ClientNotFoundException e) {
				result.addArg("CLIENT_NOT_FOUND");
			}
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			if(result.argSize() == 1) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error while client tried to sync client.", e);
		}
		client.send(result);
	}

	/**
	 * observe client
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void observeClient(UPCMessage upc, LocalClient client) {
		// The target ID is echoed before the permission check so every status follows it;
		// client.observeClient supplies the status on success.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_OBSERVE_CLIENT_RESULT.id);
		try {
			result.addArg(upc.getArgText(0));
			security.checkClientInfoAccess(client);
			result.addArg(client.observeClient(server.getClientByID(upc.getArgText(0))));
		} catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.CLIENTINFO_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch (ClientNotFoundException e) {
			log.info("Client Not Found.", e);
			result.addArg("CLIENT_NOT_FOUND");
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error while client tried to observe client.", e);
		}
		client.send(result);
	}


	/**
	 * stop Observing Client
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopObservingClient(UPCMessage upc, LocalClient client) {
		// No permission check runs; client.stopObservingClient supplies the status and an unknown
		// target answers CLIENT_NOT_FOUND.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_OBSERVING_CLIENT_RESULT.id);
		try {
			result.addArg(upc.getArgText(0));
			try {
				result.addArg(client.stopObservingClient(server.getClientByID(upc.getArgText(0))));
			} catch(ClientNotFoundException e) {
				result.addArg("CLIENT_NOT_FOUND");
			}
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error while client tried to observe client.", e);
		}
		client.send(result);
	}

	/**
	 * watch for accounts
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void watchForAccounts(UPCMessage upc, LocalClient client) {
		// The result code is appended after the snapshot call, but the send order matches
		// watchForClients: snapshot first, then this result.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_WATCH_FOR_ACCOUNTS_RESULT.id);
		try {
			security.checkAccountListAccess(client);
			String resultCode = server.addAccountWatcher(client);
			if("SUCCESS".equals(resultCode)) {
				getAccountListSnapshot(upc, client);
			}
			result.addArg(resultCode);
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.ACCOUNTLIST_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for users.", e);
		}
		client.send(result);
	}

	/**
	 * stop watching for accounts
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopWatchingForAccounts(UPCMessage upc, LocalClient client) {
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_ACCOUNTS_RESULT.id);
		try {
			String resultCode = server.removeAccountWatcher(client);
			result.addArg(resultCode);
		}catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error stopping client from watching for users.", e);
		}
		client.send(result);
	}

	/**
	 * observe account
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void observeAccount(UPCMessage upc, LocalClient client) {
		// After the account-info check, server.observeAccount with the account name and the caller
		// supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_OBSERVE_ACCOUNT_RESULT.id);
		try {
			result.addArg(upc.getArgSource(0));
			security.checkAccountInfoAccess(client);
			result.addArg(server.observeAccount(upc.getArgText(0), client));
		}catch(UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
		}catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error while client tried to observe user.", e);
		}
		client.send(result);
	}

	/**
	 * stop observing account
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopObservingAccount(UPCMessage upc, LocalClient client) {
		// No permission check runs; server.stopObservingAccount supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_OBSERVING_ACCOUNT_RESULT.id);
		try {
			result.addArg(upc.getArgSource(0));
			result.addArg(server.stopObservingAccount(upc.getArgText(0), client));
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error while client tried to observe client.", e);
		}
		client.send(result);
	}

	/**
	 * get account snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getAccountSnapshot(UPCMessage upc, LocalClient client) {
		// The account is cast to UserAccount to build its snapshot, which is sent before SUCCESS.
		// The inner finally disposes it before any outer catch runs.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_ACCOUNT_SNAPSHOT_RESULT.id);
		try {
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));

			security.checkAccountInfoAccess(client);
			UserAccount account = null;
			try {
				account = (UserAccount) server.getAccount(upc.getArgText(1));
				client.send(account.buildSnapshotMessage(upc.getArgText(0)));
				result.addArg("SUCCESS");
			} catch (AccountNotFoundException e) {
				result.addArg("ACCOUNT_NOT_FOUND");
			} finally {
				if(account != null) {
					account.dispose();
				}
			}
		}catch(UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			if(result.argSize() == 1) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error handling message.", e);
		}
		client.send(result);
	}

	/**
	 * add role
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void addRole(UPCMessage upc, LocalClient client) {
		// Only the MODERATOR role is known; any other name answers ROLE_NOT_FOUND without changes,
		// and an account that already has it answers ALREADY_ASSIGNED. The permission check runs
		// before the account lookup, so a denied caller gets PERMISSION_DENIED even for an unknown
		// account.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_ADD_ROLE_RESULT.id);
		Account user = null;
		try {
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			security.checkAddRole(client);
			user = server.getAccount(upc.getArgText(0));
			if("MODERATOR".equals(upc.getArgText(1))) {
				if(user.isModerator()) {
					result.addArg("ALREADY_ASSIGNED");
				} else {
					user.setModerator(true);
					result.addArg("SUCCESS");
				}
			} else {
				result.addArg("ROLE_NOT_FOUND");
			}
		} catch (AccountNotFoundException e) {
			result.addArg("ACCOUNT_NOT_FOUND");
		}catch(UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.ADD_ROLE.name()+"].", e);
		} catch(Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			if(result.argSize() == 1) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error handling message.", e);
		} finally {
			if(user != null) {
				user.dispose();
			}
		}
		client.send(result);
	}

	/**
	 * remove role
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeRole(UPCMessage upc, LocalClient client) {
		// Mirror of addRole: MODERATOR is the only known role, and an account without it answers
		// NOT_ASSIGNED.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_REMOVE_ROLE_RESULT.id);
		Account user = null;
		try {
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			security.checkRemoveRole(client);
			user = server.getAccount(upc.getArgText(0));
			if("MODERATOR".equals(upc.getArgText(1))) {
				if(!user.isModerator()) {
					result.addArg("NOT_ASSIGNED");
				} else {
					user.setModerator(false);
					result.addArg("SUCCESS");
				}
			} else {
				result.addArg("ROLE_NOT_FOUND");
			}
		} catch (AccountNotFoundException e) {
			result.addArg("ACCOUNT_NOT_FOUND");
		}catch(UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.REMOVE_ROLE.name()+"].", e);
		} catch(Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			if(result.argSize() == 1) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error handling message.", e);
		} finally {
			if(user != null) {
				user.dispose();
			}									
		}
		client.send(result);
	}

	/**
	 * ban client
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void banClient(UPCMessage upc, LocalClient client) {
		// A non-blank argument 1 bans the address of that connected client; otherwise argument 0
		// is used as the address. Argument 2 is parsed as an int and passed with argument 3 to
		// security.banClient, and an address already banned answers ALREADY_BANNED.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_BAN_RESULT.id);
		try {
			security.checkBan(client);
			String address;
			String clientID = upc.getArgText(1);

			// A missing argument 1 throws on trim and is answered ERROR with both raw arguments
			// echoed.
			if(clientID.trim().length() != 0) {
				Client toBan = server.getClientByID(clientID);
				address = toBan.getAddress();
			} else {
				address = upc.getArgText(0);
			}

			result.addArg(address);
			result.addArg(clientID);

			if(security.isBanned(address)) {
				result.addArg("ALREADY_BANNED");
			} else {
				security.banClient(address, Integer.parseInt(upc.getArgText(2)), upc.getArgText(3));
				result.addArg("SUCCESS");
			}
		} catch (ClientNotFoundException e) {
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			result.addArg("CLIENT_NOT_FOUND");
		} catch (UnionSecurityException e) {
			result.addArg(upc.getArgSource(0));
			result.addArg(upc.getArgSource(1));
			result.addArg("PERMISSION_DENIED");
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.BAN.name()+"].", e);
		} catch (Exception e) {
			// The raw arguments are echoed only when nothing was added yet; a later failure, such
			// as a non-numeric argument 2, keeps the resolved address and client ID in the reply.
			if(result.argSize() == 0) {
				result.addArg(upc.getArgSource(0));
				result.addArg(upc.getArgSource(1));
			}
			result.addArg("ERROR");
			log.error("Error handling message.", e);
		}
		client.send(result);
	}

	/**
	 * unban client
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void unbanClient(UPCMessage upc, LocalClient client) {
		// Argument 0 is the address; an address not currently banned answers NOT_BANNED instead of
		// calling unbanClient.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_UNBAN_RESULT.id);
		try {
			result.addArg(upc.getArgSource(0));
			security.checkUnban(client);
			String address = upc.getArgText(0);
			if(!security.isBanned(address)) {
				result.addArg("NOT_BANNED");
			} else {
				security.unbanClient(address);						
				result.addArg("SUCCESS");
			}
		} catch (UnionSecurityException e) {
			result.addArg("PERMISSION_DENIED");
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.UNBAN.name()+"].", e);
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error handling message.", e);
		}
		client.send(result);
	}

	/**
	 * get banned list
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getBannedListSnapshot(UPCMessage upc, LocalClient client) {
		// The shared Security is cast to BanSecurity to join the banned addresses, so another
		// Security implementation throws ClassCastException here. A denied caller gets no reply.
		try {
			security.checkBannedListAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_BANNED_LIST_SNAPSHOT.id);
			result.addArg(upc.getArgText(0));
			result.addArg(((BanSecurity)security).joinBannedAddresses(), true);
			client.send(result);
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.BANNEDLIST_ACCESS.name()+"].", e);
		}
	}

	/**
	 * watch for banned addresses
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void watchForBannedAddresses(UPCMessage upc, LocalClient client) {
		// When registration succeeds the banned list snapshot is sent before this result.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_WATCH_FOR_BANNED_ADDRESSES_RESULT.id);
		try {
			security.checkBannedListAccess(client);
			String resultCode = client.watchSecurity();
			result.addArg(resultCode);
			if("SUCCESS".equals(resultCode)) {
				getBannedListSnapshot(upc, client);
			}
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.BANNEDLIST_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for clients.", e);
		}
		client.send(result);
	}

	/**
	 * stop watching for banned addresses
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopWatchingForBannedAddresses(UPCMessage upc, LocalClient client) {
		// No permission check; client.unwatchSecurity supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_BANNED_ADDRESSES_RESULT.id);
		try {
			result.addArg(client.unwatchSecurity());
		}catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for clients.", e);
		}
		client.send(result);
	}

	/**
	 * kick client
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void kickClient(UPCMessage upc, LocalClient client) {
		// The target client ID is echoed first; after the kick check the target's connection is
		// shut down and SUCCESS is returned.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_KICK_CLIENT_RESULT.id);
		try {
			result.addArg(upc.getArgText(0));
			security.checkKickClient(client);
			server.getClientByID(upc.getArgText(0)).shutdown();
			result.addArg("SUCCESS");
		} catch (ClientNotFoundException e) {
			result.addArg("CLIENT_NOT_FOUND");
		} catch (UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.KICK_CLIENT.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch (Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
			log.error("Error kicking client.", e);
		}
		client.send(result);
	}

	/**
	 * get server module list
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getServerModuleListSnapshot(UPCMessage upc, LocalClient client) {
		// Lists each module as name|script|source or name|class|class name, joined by pipes with
		// the trailing pipe removed. Example: script module m1 and class module m2 give
		// m1|script|s|m2|class|c with s and c the script and class names. A denied caller gets no
		// reply.
		try {
			security.checkModuleAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_SERVERMODULELIST_SNAPSHOT.id);
			// add the mid
			result.addArg(upc.getArgText(0));

			Map modules = server.getModulesCopy();

			// add the module list
			StringBuilder moduleItem = new StringBuilder(128);
			for(Iterator it=modules.entrySet().iterator(); it.hasNext();) {
				Map.Entry module = (Map.Entry) it.next();
				Module moduleInstance = (Module) module.getValue();

				if(moduleInstance instanceof ScriptWrapperModule) {
					moduleItem.append(module.getKey())
										.append("|")
										.append("script")
										.append("|")
										.append(((ScriptWrapperModule)moduleInstance).getScript())
										.append("|");
				} else {
					moduleItem.append(module.getKey())
										.append("|")
										.append("class")
										.append("|")
										.append(moduleInstance.getClass().getName())
										.append("|");
				}
			}

			if(modules.size() > 0) {
				// pop the last |
				moduleItem.deleteCharAt(moduleItem.length()-1);
			}
			result.addArg(moduleItem.toString(), true);

			client.send(result);									
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODULE_ACCESS.name()+"].", e);
		}
	}

	/**
	 * clear Module Cache
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void clearModuleCache(UPCMessage upc, LocalClient client) {
		// Reloads the server's module context after the module-access check; no reply is sent
		// either way.
		try {
			security.checkModuleAccess(client);
			server.reloadModuleContext();
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.MODULE_ACCESS.name()+"].", e);
		}
	}

	/**
	 * get UPC Stats Snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getUpcStatsSnapshot(UPCMessage upc, LocalClient client) {
		// Snapshot layout: request ID, processed count, queue size, last queue wait, then one
		// argument per kept slow record holding client ID, user ID, address, queued, started and
		// finished times, and the escaped UPC text. The lock on longestProcessed stops workers
		// from changing the set while it is walked.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_GET_UPC_STATS_SNAPSHOT_RESULT.id);
		try {
			result.addArg(upc.getArgText(0));
			security.checkUPCAccess(client);

			UPCMessage snapshot = new UPCMessage(UPCMethod.S2C_UPC_STATS_SNAPSHOT.id);
			snapshot.addArg(upc.getArgText(0));
			snapshot.addArg(processedCount);
			snapshot.addArg(upcQueue.size());
			snapshot.addArg(lastQueuedDuration);

			synchronized(longestProcessed) {
				for(Iterator iter = longestProcessed.iterator(); iter.hasNext();) {
					ProcessingRecord record = (ProcessingRecord) iter.next();
					snapshot.addArg(new StringBuilder(64)
						.append(record.getLocalClient().getClientID())
						.append("|")
						.append(record.getLocalClient().getUserID())
						.append("|")
						.append(record.getLocalClient().getAddress())
						.append("|")
						.append(record.getQueuedAt())
						.append("|")
						.append(record.getProcessStartedAt())
						.append("|")
						.append(record.getProcessFinishedAt())
						.append("|")
						.append(escapeCData(record.getUPC())).toString(), true);
				}
			}

			client.send(snapshot);
			result.addArg("SUCCESS");
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.UPC_ACCESS.name()+"].", e);
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("PERMISSION_DENIED");
		}catch(Exception e) {
			if(result.argSize() == 0) {
				result.addArg("");
			}
			result.addArg("ERROR");
		}
		client.send(result);
	}

	/**
	 * reset UPC stats
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void resetUpcStats(UPCMessage upc, LocalClient client) {
		// Each threshold returns to -1 inside the lock guarding its set, so the next records of
		// any duration are kept again. processedCount and lastQueuedDuration are left unchanged.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_RESET_UPC_STATS_RESULT.id);
		try {
			security.checkUPCAccess(client);

			synchronized(longestProcessed) {
				processDurationThreshold = -1;
				longestProcessed.clear();
			}

			synchronized(longestQueued) {
				queueDurationThreshold = -1;
				longestQueued.clear();
			}

			result.addArg("SUCCESS");
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.UPC_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		}catch(Exception e) {
			result.addArg("ERROR");
		}
		client.send(result);
	}

	/**
	 * watch for processed upcs
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void watchForProcessedUpcs(UPCMessage upc, LocalClient client) {
		// After the UPC access check, client.watchUpc supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_WATCH_FOR_PROCESSED_UPCS_RESULT.id);
		try {
			security.checkUPCAccess(client);
			result.addArg(client.watchUpc());
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.UPC_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for clients.", e);
		}
		client.send(result);
	}

	/**
	 * stop watching for processed upcs
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopWatchingForProcessedUpcs(UPCMessage upc, LocalClient client) {
		// Unlike the other stop handlers, this one also requires UPC access before
		// client.unwatchUpc supplies the status.
		UPCMessage result = new UPCMessage(UPCMethod.S2C_STOP_WATCHING_FOR_PROCESSED_UPCS_RESULT.id);
		try {
			security.checkUPCAccess(client);
			result.addArg(client.unwatchUpc());
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.UPC_ACCESS.name()+"].", e);
			result.addArg("PERMISSION_DENIED");
		} catch(Exception e) {
			result.addArg("ERROR");
			log.error("Error having client watch for clients.", e);
		}
		client.send(result);
	}

	/**
	 * get node snapshot
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getNodeListSnapshot(UPCMessage upc, LocalClient client) {
		// Node IDs from the cluster manager joined with pipes follow the request ID; a denied
		// caller gets no reply.
		try {
			security.checkNodeListAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_NODELIST_SNAPSHOT.id);
			result.addArg(upc.getArgText(0));
			result.addArg(PipeUtil.joinSet(clusterManager.getNodeIDs(), "|"), false);
			client.send(result);
		}catch(UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.NODELIST_ACCESS.name()+"].", e);
		}
	}

	/**
	 * get gateways
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getGatewaysSnapshot(UPCMessage upc, LocalClient client) {
		// Per gateway, seven arguments in fixed order: ID, type, overall, client-type and
		// UPC-version counters, the service attributes, interval rates, then bandwidth figures. A
		// gateway with no bandwidth statistics still contributes nine empty fields, so every
		// gateway block has the same shape.
		try {
			security.checkServerStatisticsAccess(client);

			UPCMessage result = new UPCMessage(UPCMethod.S2C_GATEWAYS_SNAPSHOT.id);
			result.addArg(upc.getArgText(0));

			// add the gws
			for(Iterator it=server.getGateways().iterator(); it.hasNext();) {
				Gateway gw = (Gateway) it.next();

				System.out.println("XXT: Getting Gateway: " + gw.getContext().getServiceDef().getId());
				
				// add the ID
				result.addArg(gw.getContext().getServiceDef().getId(), true);
				result.addArg(gw.getContext().getServiceDef().getType());

				Map stats = gw.getStatistics();
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.OVERALL)));
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.CLIENT_TYPE)));
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.UPCVERSION)));

				System.out.println("XXT: PROPS: " + gw.getContext().getServiceDef().getAttributes());
				
				// The attributes are copied into a new map, so a null attribute map is joined as
				// an empty one.
				Map gatewayAttributes = new HashMap();
				if(gw.getContext().getServiceDef().getAttributes() != null) {
					gatewayAttributes.putAll(gw.getContext().getServiceDef().getAttributes());
				}

				result.addArg(PipeUtil.joinMap(gatewayAttributes));

				// add the interval stuff
				StringBuilder ivs = new StringBuilder(128);
				IntervalCounter ic = gw.getIntervalCounter();
				// Four interval fields: connection rate, its maximum, client rate, its maximum.
				ivs.append(ic.getConnectionRate()).append("|");
				ivs.append(ic.getMaxConnectionRate()).append("|");
				ivs.append(ic.getClientRate()).append("|");
				ivs.append(ic.getMaxClientRate());
				result.addArg(ivs.toString());

				// The builder is emptied and reused for the bandwidth argument.
				ivs.delete(0, ivs.length());
				BandwidthStatistics bws = gw.getBandwidthStatistics();
				if(bws != null) {
					ivs.append(bws.getReadBytes()).append("|").append(bws.getWrittenBytes()).append("|");
					ivs.append(bws.getAverageReadBytes()).append("|").append(bws.getAverageWrittenBytes()).append("|");
					ivs.append(bws.getIntervalReadBytes()).append("|").append(bws.getIntervalWrittenBytes()).append("|");
					ivs.append(bws.getMaxIntervalReadBytes()).append("|").append(bws.getMaxIntervalWrittenBytes()).append("|");
					ivs.append(bws.getScheduledWriteBytes());
				} else {
					// Four pairs of empty fields, each followed by a pipe, plus one final empty
					// field, give the same nine fields as the branch above.
					ivs.append("").append("|").append("").append("|");
					ivs.append("").append("|").append("").append("|");
					ivs.append("").append("|").append("").append("|");
					ivs.append("").append("|").append("").append("|");
					ivs.append("");
				}
				result.addArg(ivs.toString());				
			}

			client.send(result);
		} catch (UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SERVERSTATISTICS_ACCESS.name()+"].", e);
		}
	}
	
	/**
	 * Reads the connection's own isTrusted flag; loginAdmin needs only this, while the admin
	 * handlers below need it together with the admin grant.
	 */
	private static boolean isTrustedClient(LocalClient client) {
		return client.getConnection().isTrusted();
	}
	
	/**
	 * Both must hold, so an admin grant on a connection whose isTrusted is false is ignored by the
	 * admin handlers.
	 */
	private static boolean isAdminClient(LocalClient client) {
		return isTrustedClient(client) && client.isAdmin();
	}
	
	/**
	 * Login to admin. Only trusted clients are answered; admin rights are
	 * granted when the correct key is supplied.
	 */
	public void loginAdmin(UPCMessage upc, LocalClient client) {
		// Connections whose isTrusted is false get no reply at all. Otherwise the key text goes to
		// Union's checkKey, and a match grants admin to this client.
		if ( isTrustedClient(client) ) {
			UPCMessage result = new UPCMessage(UPCMethod.S2C_LOGIN_ADMIN_RESULT.id);

			if (Union.getInstance().checkKey(upc.getArgText(0))) {
				client.grantAdmin();
				result.addArg("SUCCESS");
			} else {
				result.addArg("AUTHORIZATION_FAILED");
			}
			
			client.send(result);
		}
	}

	/**
	 * get Room Data
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getRoomData(UPCMessage upc, LocalClient client) {
		// Admin only; non-admins and unknown rooms get no reply. Reply layout: qualified ID,
		// creation time with its zone offset, age in milliseconds, module list, client count,
		// observer count.
		if ( isAdminClient(client) ) {
			try {
				LocalRoom room = server.getLocalRoom(upc.getArgText(0));
				UPCMessage result = new UPCMessage(UPCMethod.S2C_ROOM_DATA.id);

				result.addArg(room.getQualifiedID());

				// Make a list of all the modules (scripts or class names of the modules attached to this room)
				StringBuilder classes = new StringBuilder(64);

				// Module names are joined without a trailing pipe by appending the separator only
				// before the last index. Example: three modules give a|b|c.
				for (int moduleCount = 0; moduleCount < room.getModules().length; moduleCount++) {
					Module module = room.getModules()[moduleCount];
					if(module instanceof ScriptWrapperModule) {
						classes.append(((ScriptWrapperModule)room.getModules()[moduleCount]).getScript());
					} else {
						classes.append(module.getClass().getName());
					}

					if (moduleCount < (room.getModules().length - 1)) {
						classes.append("|");
					}
				}
				
				Calendar calendar = Calendar.getInstance();
				// Example: a creation time t with the server in UTC+1 gives t|3600000, the offset
				// in milliseconds for that instant, daylight saving included.
				result.addArg(room.getCreationTime() + "|" + calendar.getTimeZone().getOffset(room.getCreationTime()));
				result.addArg(System.currentTimeMillis() - room.getCreationTime());
				result.addArg(classes.toString(), true);
				result.addArg(room.getNumClients());
				result.addArg(room.getNumObservers());
				client.send(result);
				
			} catch (RoomNotFoundException e) {
				log.error("Could not find room ["+upc.getArgText(0)+"] to get room data for admin.", e);
			}
		}
	}

	/**
	 * stop server
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void stopServer(UPCMessage upc, LocalClient client) {
		// Only requests shutdown through ShutdownHelper; non-admins are ignored and nobody gets a
		// reply.
		if( isAdminClient(client) ) {
			ShutdownHelper.requestShutdown();
		}
	}

	/**
	 * get server data
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getServerData(UPCMessage upc, LocalClient client) {
		// Layout: version, start time with zone offset, uptime in milliseconds, root log level,
		// used heap bytes as total minus free, system load average, current and lifetime client
		// counts, current and lifetime room counts. getSystemLoadAverage is negative where the
		// platform cannot supply it.
		try {
			security.checkServerStatisticsAccess(client);

			Calendar calendar = Calendar.getInstance();
			UPCMessage result = new UPCMessage(UPCMethod.S2C_SERVER_DATA.id);

			result.addArg(ServerInfo.getVersionString(), true);
			result.addArg(server.getStartTime() + "|" + calendar.getTimeZone().getOffset(server.getStartTime()));
			result.addArg(System.currentTimeMillis() - server.getStartTime());
			result.addArg(Logger.getRootLogger().getLevel().toString());
			result.addArg(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			result.addArg(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
			result.addArg(server.getNumClients());
			result.addArg(server.getLifetimeNumClients());
			result.addArg(server.getNumRooms());
			result.addArg(server.getLifetimeNumRooms());

			client.send(result);
		} catch (UnionSecurityException e) {
			log.info("Client ["+client.getClientID()+"] attempted restricted action ["+SecurityAction.SERVERSTATISTICS_ACCESS.name()+"].", e);
		}
	}

	/**
	 * set log level
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void setLogLevel(UPCMessage upc, LocalClient client) {
		if( isAdminClient(client)) {
			// Level.toLevel falls back to WARN for unrecognised text, so a bad argument sets the
			// root level to WARN rather than failing. The change is logged at the new level.
			Level newLogLevel = Level.toLevel(upc.getArgText(0), Level.WARN);
			Logger.getRootLogger().setLevel(newLogLevel);
			log.log(newLogLevel, "Logging level changed to ["+newLogLevel.toString()+"]");
		}
	}

	/**
	 * get gateway data
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getGatewayData(UPCMessage upc, LocalClient client) {
		if( isAdminClient(client)) {
			// Same first six per-gateway fields as getGatewaysSnapshot, without a request ID and
			// without interval or bandwidth data; sent only to admins.
			UPCMessage result = new UPCMessage(UPCMethod.S2C_GATEWAY_DATA.id);
			
			// add the gws
			for(Iterator it=server.getGateways().iterator(); it.hasNext();) {
				Gateway gw = (Gateway) it.next();

				// add the ID
				result.addArg(gw.getContext().getServiceDef().getId(), true);
				result.addArg(gw.getContext().getServiceDef().getType());

				Map stats = gw.getStatistics();
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.OVERALL)));
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.CLIENT_TYPE)));
				result.addArg(PipeUtil.joinCounterMap((Map)stats.get(BreakdownCategories.UPCVERSION)));
				result.addArg(PipeUtil.joinMap(new HashMap(gw.getContext().getServiceDef().getAttributes())));				
			}
		
			client.send(result);
		}
	}

	/**
	 * Get Policyfile Data
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void getPolicyfileData(UPCMessage upc, LocalClient client) {
		// Sends the policy bytes of an XmlSocketGateway or NioGateway, decoded with the platform
		// default charset by new String and echoed with the gateway ID. Unknown IDs and other
		// gateway types get no reply.
		if( isAdminClient(client)) {
			String gwId = upc.getArgText(0);
			Gateway gw = server.getGateway(gwId);
			
			if (null == gw) {
				return;
			} else if(gw instanceof XmlSocketGateway) {
				UPCMessage result = new UPCMessage(UPCMethod.S2C_POLICYFILE_DATA.id);
				result.addArg(upc.getArgSource(0));
				result.addArg(new String(((XmlSocketGateway)gw).getPolicyBytes()), true);
				client.send(result);
			} else if(gw instanceof NioGateway) {
				UPCMessage result = new UPCMessage(UPCMethod.S2C_POLICYFILE_DATA.id);
				result.addArg(upc.getArgSource(0));
				result.addArg(new String(((NioGateway)gw).getPolicyBytes()), true);
				client.send(result);				
			}	
		}
	}

	/**
	 * add log listener
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void addLogListener(UPCMessage upc, LocalClient client) {
		// Registers the admin client with AdminAppender; no reply is sent.
		if( isAdminClient(client)) {
			AdminAppender.addListener(client);
		}
	}

	/**
	 * remove log listener
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void removeLogListener(UPCMessage upc, LocalClient client) {
		// Unregisters the admin client from AdminAppender; no reply is sent.
		if( isAdminClient(client)) {
			AdminAppender.removeListener(client);
		}
	}

	/**
	 * run server diagnostic
	 * @param upc the UPCMessage
	 * @param client LocalClient
	 */
	public void runServerDiagnostic(UPCMessage upc, LocalClient client) {
		// Output goes through server.writeDiagnostics rather than to the caller; any exception is
		// logged here so it does not reach processMessage.
		if( isAdminClient(client)) {
			try {
				server.writeDiagnostics();
			}catch(Exception th) {
				log.error("A component threw an uncaught exception during a diagnostic.", th);				
			}
		}
	}

	/**
	 * Initializes this UPCProcessor
	 */
	@Override
	public boolean onInit(InitContext context) {
		// Allocate data structures
		workers = new ArrayList();
		// Structures are created here rather than at declaration, so onInit must run before
		// enqueue, getQueueSize, processMessage or onStart. Both TreeSets get comparators built
		// with this processor.
		clientWorkers = new HashMap();
		upcQueue = new LinkedBlockingQueue();
		longestProcessed = new TreeSet(new ProcessDurationComparator(this));
		longestQueued = new TreeSet(new QueuedDurationComparator(this));

		// Allocate workers
		for(int i=0; i<20; i++) {
			// Twenty workers named 0 to 19 are created here but not started until onStart.
			workers.add(new MessageWorker(i+""));
		}
		return true;
	}

	/**
	 * Start this component.
	 */
	@Override
	public void onStart() {
		// Starts every worker built in onInit; workers then pull records through nextForWorker.
		for(Iterator iter = workers.iterator(); iter.hasNext();) {
			((MessageWorker)iter.next()).start();
		}
	}

	/**
	 * Shutdown this component.
	 */
	@Override
	public void onShutdown() {
		// Workers are stopped before the map and queue are cleared, so records still queued are
		// discarded rather than processed.
		for(Iterator iter = workers.iterator(); iter.hasNext();) {
			((MessageWorker)iter.next()).stop();
		}
		workers.clear();
		clientWorkers.clear();
		upcQueue.clear();
	}

	/**
	 * Breaks CDATA markers inside the UPC text so it no longer contains the sequences that open or
	 * close a CDATA section: each <![CDATA[ becomes <(!CDATA[ and each ]]> becomes ]])>. Example:
	 * a]]>b becomes a]])>b. The replacement strings hold no $ or backslash, so replaceAll inserts
	 * them literally.
	 */
	public static String escapeCData(UPCMessage message) {
		return cdataEndPattern.matcher(cdataStartPattern.matcher(message.toString()).replaceAll("<(!CDATA[")).replaceAll("]])>");		
	}

	/**
	 * Writes the counters, then the kept slow-queue and slow-process records under their set
	 * locks, then each worker's own diagnostics, all inside one Messages object.
	 */
	@Override
	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("Messages");	
		writer.write("Total Messages Processed", processedCount);
		writer.write("UPC in Queue", upcQueue.size());
		writer.write("Current Wait Time in Queue", lastQueuedDuration);
		writer.write("");
		writer.write("Longest 10 UPC queue durations:");
		synchronized(longestQueued) {
			for(Iterator iter = longestQueued.iterator(); iter.hasNext();) {
				ProcessingRecord record = (ProcessingRecord) iter.next();
				writer.write("Client", record.getLocalClient().getClientID());
				writer.write("UPC", record.getUPC().toString());
				writer.write("Recieved At", new Date(record.getQueuedAt()).toString());
				writer.write("Queued Time(ms)", record.getQueuedDuration());
				writer.write("");
			}
		}
		writer.write("");
		writer.write("Longest 10 UPC process durations:");
		synchronized(longestProcessed) {
			for(Iterator iter = longestProcessed.iterator(); iter.hasNext();) {
				ProcessingRecord record = (ProcessingRecord) iter.next();
				writer.write("Client", record.getLocalClient().getClientID());
				writer.write("UPC", record.getUPC().toString());
				writer.write("Recieved At", new Date(record.getQueuedAt()).toString());
				writer.write("Queued Time(ms)", record.getQueuedDuration());
				writer.write("Process Started At", new Date(record.getProcessStartedAt()).toString());
				writer.write("Process Ended At", new Date(record.getProcessFinishedAt()).toString());
				writer.write("Process Duration(ms)", record.getProcessDuration());
				writer.write("");
			}
		}
		for(Iterator iter = workers.iterator(); iter.hasNext();) {
			((MessageWorker)iter.next()).writeDiagnostics(writer);
		}
		writer.writeObjectEnd("Messages");		
	}	
}
