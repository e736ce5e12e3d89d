/*
 * Keeps a list of banned address prefixes and decides, from a configurable role bitmask for each
 * action, whether a client may act. Bans live in a map keyed by address that is loaded from
 * banned.txt when the server initialises and rewritten after each ban or unban; each change also
 * dispatches a SecurityEvent. The check methods pass an action to one of four require helpers,
 * which throw UnionSecurityException when no granted role applies. onInit must run before the
 * other methods, because loadConfiguration creates both maps; onStart then hands the ban map to a
 * task scheduled every minute.
 */
package net.teldator.union.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.api.Account;
import net.teldator.union.api.Client;
import net.teldator.union.api.Room;
import net.teldator.union.api.Security;
import net.teldator.union.core.Union;
import net.teldator.union.core.task.FixedDelay;
import net.teldator.union.core.task.ScheduledTask;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ServerInitContext;
import net.teldator.union.core.def.ClientRuleDef;
import net.teldator.union.core.def.SecurityDef;
import net.teldator.union.core.event.EventFactory;
import net.teldator.union.core.event.ManagedEventProducer;
import net.teldator.union.core.event.SecurityEvent;
import net.teldator.union.core.exception.UnionSecurityException;

import org.apache.log4j.Logger;

public class BanSecurity extends ManagedEventProducer implements Security {

	private static Logger logger = Logger.getLogger(BanSecurity.class);

	
	/**
	 * Maps each SecurityAction to an Integer holding the OR of the SecurityRole bits allowed to
	 * perform it.
	 */
	private Map				rolePermissions;
	/**
	 * Maps a banned address (matched as a prefix) to its BannedDetails; each read and write of it
	 * locks on the map itself.
	 */
	private Map				bannedClients;
	private ScheduledTask	banExpiryTask;
	/**
	 * Replaced by the set from the security configuration during loadConfiguration.
	 */
	private Set				connectRefusalRecipients = new HashSet();
	
	/**
	 * Names every event this class dispatches and the event class each one carries, as reported by
	 * getEventClassMap.
	 */
	private static Map			eventClassMap = new HashMap();
	static {
		eventClassMap.put("ADDRESS_BANNED", SecurityEvent.class);
		eventClassMap.put("ADDRESS_UNBANNED", SecurityEvent.class);
		eventClassMap.put("BANNED_ADDRESS_CONNECTION", SecurityEvent.class);
	}	
	
	@Override
	public Map getEventClassMap() {
		return eventClassMap;
	}
	
	@Override
	public Set getConnectRefusalRecipients() {
		return connectRefusalRecipients;
	}
	
	/*
	Security Implementation
	*/
	
	@Override
	public void banClient(String address, int duration, String reason) {
		// Clean the reason, removing any commas
		String cleanReason = reason.replaceAll(",", " ");
		// Commas are removed because saveBannedList writes the fields comma-separated and
		// loadConfiguration splits on commas, so a comma in the reason would shift the later
		// fields. A second ban of the same address replaces the first; the duration is in seconds,
		// as isBanned multiplies it by 1000.
		BannedDetails bd = new BannedDetails(address, System.currentTimeMillis(), duration, cleanReason);
		synchronized(bannedClients) {
			bannedClients.put(address, bd);						
		}
		// Only clients whose address equals this string exactly are shut down, so a prefix entry
		// disconnects no one now and is enforced only by later isBanned checks.
		for (Client client:(Set<Client>)Union.getInstance().getServer().getClients()) {
			if (client.getAddress().equals(address)) {
				client.shutdown(false);
			}
		}	
		// The file is rewritten before the event goes out, so listeners run after the change is on
		// disk.
		saveBannedList();
		Map attributes = new HashMap();
		attributes.put("BANNEDDETAILS", bd);
		dispatchEvent("ADDRESS_BANNED", EventFactory.createSecurityEvent(address, attributes));
	}

	@Override
	public void unbanClient(String address) {
		synchronized(bannedClients) {
			bannedClients.remove(address);			
		}
		saveBannedList();
		// Only the exact key is removed. An address that was not banned still causes a file
		// rewrite and an ADDRESS_UNBANNED event.
		dispatchEvent("ADDRESS_UNBANNED", EventFactory.createSecurityEvent(address));
	}
	
	@Override
	public boolean isBanned(String address) {
		// Banned entries match as address prefixes.
		synchronized(bannedClients) {
			for (String bannedAddress: (Set<String>) bannedClients.keySet()) {
				if (address.startsWith(bannedAddress)) {
					BannedDetails bd = (BannedDetails) bannedClients.get(bannedAddress);
					// Integer.MAX_VALUE marks a permanent ban. Otherwise a ban with bannedAt
					// 1,000,000 and duration 60 holds while now is at most 1,060,000 ms. The long
					// cast keeps a large duration such as 3,000,000 s from overflowing int when
					// multiplied by 1000.
					if (bd.getDuration() == Integer.MAX_VALUE
							|| System.currentTimeMillis() <= (bd.getBannedAt() + ((long) bd.getDuration() * 1000L))) {
						return true;
					} else {
						// If duration has expired, the client should be unbanned.
						unbanClient(bannedAddress);
						// unbanClient re-enters the lock this thread already holds, then saves the
						// file and dispatches the event while still holding it. Returning at once
						// after the removal keeps the loop from touching the changed key set,
						// which would throw ConcurrentModificationException.
						return false;
					}
				}				
			}
		}
		return false;
	}
	
	@Override
	public BannedDetails getBannedDetails(String address) {
		// Matches as address prefixes, like isBanned.
		synchronized(bannedClients) {
			for (String bannedAddress: (Set<String>) bannedClients.keySet()) {
				if (address.startsWith(bannedAddress)) {
					// Returns the first matching entry without the expiry test that isBanned
					// applies, so expired details can be returned.
					return (BannedDetails) bannedClients.get(bannedAddress);
				}
			}
		}
		// Null when no key is a prefix of the address; notifyBannedConnection then stores null as
		// the event attribute.
		return null;
	}
	
	@Override
	public List getBannedList() {
		// The copy is made under the lock so callers can iterate it without holding the map.
		ArrayList list = new ArrayList();
		synchronized(bannedClients) {				
			for (BannedDetails bd:(Collection<BannedDetails>)bannedClients.values()) {
				list.add(bd);
			}
		}
		return list;
	}

	/**
	 * Joins the banned keys with "|": keys "a" and "b" give "a|b", and an empty map gives "".
	 */
	public String joinBannedAddresses() {
		StringBuilder sb = new StringBuilder(128);
		synchronized(bannedClients) {		
			for (String address:(Set<String>)bannedClients.keySet()) {
				sb.append(address).append("|");
			}
			if (bannedClients.size() > 0) {
				// Drops the separator left after the last key.
				sb.delete(sb.length() - "|".length(), sb.length());
			}			
		}
		return sb.toString();
	}
	
	public void notifyBannedConnection(String address) {
		Map attrs = new HashMap();
		attrs.put("BANNEDDETAILS", getBannedDetails(address));
		dispatchEvent("BANNED_ADDRESS_CONNECTION", EventFactory.createSecurityEvent(address, attrs));
	}

	/**
	 * The client passes if the mask has ALL, if it has USER and the client is logged in, if it has
	 * MODERATOR and the logged-in account is a moderator, or if the client is an admin. For a
	 * USER-only mask, a client that is neither logged in nor an admin gets an exception named
	 * after the action. A mask of 0 lets only admins through.
	 */
	private void requirePermission(SecurityAction action, Client client) throws UnionSecurityException {
		Integer bitmask = (Integer) rolePermissions.get(action);
		// If there is no role for an action, assume ALL.
		if (bitmask == null) bitmask = SecurityRole.ALL.bit;
		if (	(bitmask & SecurityRole.ALL.bit) == 0 
			&& 	!(((bitmask & SecurityRole.USER.bit) != 0) && client.isLoggedIn())
			&& 	!(((bitmask & SecurityRole.MODERATOR.bit) != 0) && client.isLoggedIn() && client.getAccount().isModerator() )
			&&  !client.isAdmin()) {			
				throw new UnionSecurityException(action.name());
		}		
	}	

	/**
	 * Same rule as requirePermission, with SELF added: it grants the action when source and target
	 * are the same client.
	 */
	private void requirePermissionForClient(SecurityAction action, Client sourceClient,
			Client targetClient) throws UnionSecurityException {
		Integer bitmask = (Integer) rolePermissions.get(action);
		// If there is no role for an action, assume ALL.
		if (bitmask == null) bitmask = SecurityRole.ALL.bit;
		if (	(bitmask & SecurityRole.ALL.bit) == 0 
			&&	!(((bitmask & SecurityRole.SELF.bit) != 0 ) && sourceClient.equals(targetClient)) 
			&& 	!(((bitmask & SecurityRole.USER.bit) != 0) && sourceClient.isLoggedIn())
			&& 	!(((bitmask & SecurityRole.MODERATOR.bit) != 0) && sourceClient.isLoggedIn() && sourceClient.getAccount().isModerator() )
			&&  !sourceClient.isAdmin()) {
				throw new UnionSecurityException(action.name());
		}		
	}

	/**
	 * Unlike the other helpers, an action with no entry grants no role here. SELF matches only
	 * when the account has a client and that client is the source, so an account with no client
	 * can never match SELF.
	 */
	private void requirePermissionForAccount(SecurityAction action, Client sourceClient,
			Account target) throws UnionSecurityException {
		Integer bitmask = (Integer) rolePermissions.get(action);
		// If there is no role for an action, grant no role.
		if (bitmask == null) {
			bitmask = 0;
		}
		Client accountClient = target.getClient();
		if ((bitmask & SecurityRole.ALL.bit) == 0 
			&&	!(((bitmask & SecurityRole.SELF.bit) != 0 ) && accountClient != null && sourceClient.equals(accountClient)) 
			&& 	!(((bitmask & SecurityRole.USER.bit) != 0) && sourceClient.isLoggedIn())
			&& 	!(((bitmask & SecurityRole.MODERATOR.bit) != 0) && sourceClient.isLoggedIn() && sourceClient.getAccount().isModerator() )
			&&  !sourceClient.isAdmin()) {
				throw new UnionSecurityException(action.name());
		}		
	}

	/**
	 * Adds room roles: occupant, observer, or owner when the room's owner ID equals the client's
	 * ID. A room with a null owner ID never matches ROOM_OWNER.
	 */
	private void requirePermissionForRoom(SecurityAction action, Client client, Room room) 
			throws UnionSecurityException {
		Integer bitmask = (Integer) rolePermissions.get(action);
		// If there is no role for an action, assume ALL.
		if (bitmask == null) bitmask = SecurityRole.ALL.bit;
		if (	(bitmask & SecurityRole.ALL.bit) == 0 
			&& 	!(((bitmask & SecurityRole.USER.bit) != 0) && client.isLoggedIn())
			&& 	!(((bitmask & SecurityRole.MODERATOR.bit) != 0) && client.isLoggedIn() && client.getAccount().isModerator() )
			&&	!(((bitmask & SecurityRole.ROOM_OCCUPANT.bit) != 0) && room.containsClient(client))
			&&	!(((bitmask & SecurityRole.ROOM_OBSERVER.bit) != 0) && room.containsObserver(client))
			&&	!(((bitmask & SecurityRole.ROOM_OWNER.bit) != 0) && (room.getOwnerID() != null && room.getOwnerID().equals(client.getClientID())))
			&&  !client.isAdmin()) {
				throw new UnionSecurityException(action.name());
		}
	}

	@Override
	public void checkBan(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.BAN, source);
	}
	
	@Override
	public void checkUnban(Client source) 
			throws UnionSecurityException {		
		requirePermission(SecurityAction.UNBAN, source);
	}
	
	@Override
	public void checkBannedListAccess(Client source) 
			throws UnionSecurityException {		
		requirePermission(SecurityAction.BANNEDLIST_ACCESS, source);
	}
	
	@Override
	public void checkCreateRoom(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.CREATE_ROOM, source);
	}
	
	@Override
	public void checkCreateAccount(Client client) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.CREATE_ACCOUNT, client);
	}
	
	@Override
	public void checkRemoveAccount(Client sourceClient, Account target) 
			throws UnionSecurityException {
		requirePermissionForAccount(SecurityAction.REMOVE_ACCOUNT, sourceClient, target);
	}
	
	@Override
	public void checkLogin(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.LOGIN, source);		
	}
	
	@Override
	public void checkLogoff(Client sourceClient, Account target) 
			throws UnionSecurityException {
		requirePermissionForAccount(SecurityAction.LOGOFF, sourceClient, target);
	}
	
	@Override
	public void checkClientListAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.CLIENTLIST_ACCESS, source);
	}
	
	@Override
	public void checkRoomListAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.ROOMLIST_ACCESS, source);
	}
	
	@Override
	public void checkModifyClientAttribute(Client source, Client target) 
			throws UnionSecurityException {
		requirePermissionForClient(SecurityAction.MODIFY_CLIENT_ATTRIBUTE, source, target);
	}
	
	@Override
	public void checkModifyAccountAttribute(Client source, Account target)
			throws UnionSecurityException {
		// Uses the same MODIFY_CLIENT_ATTRIBUTE action as checkModifyClientAttribute, so one
		// configured rule governs both client and account attributes.
		requirePermissionForAccount(SecurityAction.MODIFY_CLIENT_ATTRIBUTE, source, target);
	}
	
	@Override
	public void checkClientInfoAccess(Client source) 
			throws UnionSecurityException {		
		requirePermission(SecurityAction.CLIENTINFO_ACCESS, source);
	}
	
	@Override
	public void checkKickClient(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.KICK_CLIENT, source);
	}
	
	@Override
	public void checkSendServerModuleMessage(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.SEND_SERVER_MODULE_MESSAGE, source);
	}
	
	@Override
	public void checkSendMessageToServer(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.SEND_MESSAGE_TO_SERVER, source);
	}
	
	@Override
	public void checkSendMessageToClient(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.SEND_MESSAGE_TO_CLIENT, source);
	}
	
	@Override
	public void checkJoinRoom(Client source, Room target) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.JOIN_ROOM, source, target);
	}
	
	@Override
	public void checkRoomInfoAccess(Client source, Room target) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.ROOMINFO_ACCESS, source, target);
	}
	
	@Override
	public void checkRemoveRoom(Client source, Room target) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.REMOVE_ROOM, source, target);
	}
	
	@Override
	public void checkModifyRoomSetting(Client client, Room room) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.MODIFY_ROOM_SETTING, client, room);
	}
	
	@Override
	public void checkModifyRoomAttribute(Client client, Room room) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.MODIFY_ROOM_ATTRIBUTE, client, room);
	}
	
	@Override
	public void checkSendRoomModuleMessage(Client source, Room target) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.SEND_ROOM_MODULE_MESSAGE, source, target);		
	}
	
	@Override
	public void checkSendMessageToRoom(Client source, Room target) 
			throws UnionSecurityException {
		requirePermissionForRoom(SecurityAction.SEND_MESSAGE_TO_ROOM, source, target);
	}
	
	@Override
	public void checkAddRole(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.ADD_ROLE, source);
	}
	
	@Override
	public void checkRemoveRole(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.REMOVE_ROLE, source);	
	}
	
	@Override
	public void checkAccountListAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.ACCOUNTLIST_ACCESS, source);
	}
	
	@Override
	public void checkAccountInfoAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.ACCOUNTINFO_ACCESS, source);
	}
	
	@Override
	public void checkModuleAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.MODULE_ACCESS, source);
	}
	
	@Override
	public void checkUPCAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.UPC_ACCESS, source);
	}

	@Override
	public void checkServerStatisticsAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.SERVERSTATISTICS_ACCESS, source);
	}
	
	@Override
	public void checkNodeListAccess(Client source) 
			throws UnionSecurityException {
		requirePermission(SecurityAction.NODELIST_ACCESS, source);
	}	

	/**
	 * The bits of the given roles are ORed and replace any configured mask. Calling it with no
	 * roles stores 0, which leaves the action to admins only.
	 */
	@Override
	public void setPermission(SecurityAction action, SecurityRole ... permission) {
		int bitmask = 0;
		for (SecurityRole role:permission) {
			bitmask |= role.bit;			
		}
		rolePermissions.put(action, bitmask);
	}

	/**
	 * The relative name resolves against the process working directory. Every call rewrites the
	 * whole file from the map.
	 */
	public void saveBannedList() {
		FileWriter bannedfile = null;
		String fname = "banned.txt";
		File file = new File(fname);
		// When the file cannot be created, the failure is only logged and callers still go on to
		// dispatch their events.
		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					logger.error("Could not write banned file ["+fname+"].");
					return;
				}
			} catch (IOException e) {
				logger.error("Could not write ban file["+fname+"].", e);
				return;
			}
		}
		if (!file.canWrite()) {
			logger.error("Permission failure unable to write to ban file ["+fname+"].");
			return;
		}
		try {
			// A FileWriter opened without append truncates the file, so the old contents are
			// replaced.
			bannedfile = new FileWriter(file);
			synchronized(bannedClients) {
				for (String address : (Set<String>) bannedClients.keySet()) {
					BannedDetails bd = (BannedDetails) bannedClients.get(address);
					// BannedDetails is stored in a single line as a comma-delimited file
					bannedfile.write(address + "," + 
									 bd.getReason() + "," + 
									 bd.getBannedAt() + "," + 
									 bd.getDuration() + 
									 System.getProperty("line.separator"));
				}
			}
			// Closing flushes the buffered writes; without it, lines could be lost.
			bannedfile.close();
		} catch (IOException e) {
			logger.error("Could not write to ban file ["+fname+"].", e);
			// Closes the writer on a failed write so the file handle is not left open.
			if (bannedfile != null) try {
				bannedfile.close();
			} catch (IOException ex) {
				// The write error above is the one reported.
			}
			return;
		}
	}	

	/**
	 * Returns false, which fails onInit, when a rule names an unknown action or role, or when the
	 * ban file exists but cannot be read. A missing or malformed ban file still returns true.
	 */
	public boolean loadConfiguration(ServerInitContext context) {
		SecurityDef securityDef = context.getModuleDef().getSecurity();

		connectRefusalRecipients = securityDef.getConnectRefusalRecipients();
		
		rolePermissions = new HashMap();
		// Handle default permissions specified within the configuration
		for (ClientRuleDef rule: (List<ClientRuleDef>) securityDef.getRemoteClientRules()) { 
			SecurityAction action = SecurityAction.getAction(rule.getAction());
			
			if (action != null) {
				int bitfield = 0;
				for(String roleName: (List<String>) rule.getRoles()) {
					SecurityRole role = SecurityRole.getRole(roleName);
					if (role != null) {		
						bitfield |= role.bit;
					} else {
						logger.fatal("Invalid security role [" + roleName + "] specified "
								+ "for security action [" + action.name() + "].");
						return false;
					}
				}	
				// When an action appears more than once, the first rule is kept and later ones
				// only log a warning.
				if (!rolePermissions.containsKey(action)) {
					rolePermissions.put(action, bitfield);
				} else {
					logger.warn("Security action [" + action + "] defined more than once. "
							+ "Retaining first definition. Please check your configuration.");
				}
			} else {
				logger.fatal("Invalid security action [" + rule.getAction() + "].");
				return false;
			}
		}
		// Set up default permissions for any security actions not covered in the configuration
		for (SecurityAction action: SecurityAction.values()) {
			// Actions with no rule get mask 0, so only admins pass them. Because each action gets
			// an entry here, the null fallbacks in the require helpers are reached only when a map
			// lookup finds nothing.
			if (!rolePermissions.containsKey(action))
				rolePermissions.put(action, 0);
		}
		
		bannedClients = new HashMap();
		String fname = "banned.txt";
		File file = new File(fname);
		// A missing file passes this test; the FileReader below then throws FileNotFoundException,
		// which leaves an empty ban list.
		if (file.exists() && !file.canRead()) {
			logger.error("Permission failure unable to read to ban file ["+fname+"].");
			return false;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();

			while (line != null) {
				//  0: address, 1: reason, 2: bannedAt, 3: duration
				String fields[] = line.split(",");
				// A blank or short line holds no ban and is skipped.
				if (fields.length < 4) {
					line = reader.readLine();
					continue;
				}
				// A bad number throws into the generic catch below, which logs and returns true.
				// Entries read before that line are kept and the rest of the file is dropped.
				// Fields after the fourth are ignored.
				BannedDetails bd = new BannedDetails(fields[0],
													 Long.parseLong(fields[2]),
													 Integer.parseInt(fields[3]),
													 fields[1]);
				// Keyed by address, so a later line for the same address overwrites an earlier
				// one.
				bannedClients.put(fields[0], bd);
				line = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			logger.warn("Banned list file ["+fname+"] not found.  Banned list not initiated.");
			return true;
		} catch (Exception e) {
			logger.error("Error while initiating banned list."+e);
			return true;		
		} finally {
			if (reader != null) try { 
				reader.close(); 
			} catch (IOException e) { 
				logger.error("Error reading banned list.", e);
			}
		}			
		return true;
	}

	@Override
	public void onStart() {
		// Needs bannedClients from loadConfiguration, so onInit must run first. The task is
		// rescheduled with a fixed delay of 60,000 ms.
		banExpiryTask = Union.getInstance().getTaskManager().schedule(new BanExpiryTask(bannedClients),  
						new FixedDelay(60 * 1000L, true));
	}
	
	@Override
	public void onShutdown() {
		// Null when onStart never ran, so there is nothing to cancel.
		if (banExpiryTask != null) {
			banExpiryTask.cancel();
		}
	}
	
	@Override
	public boolean onInit(InitContext context) {
		// The cast throws ClassCastException for any context that is not a ServerInitContext.
		return loadConfiguration((ServerInitContext) context);
	}	

}
