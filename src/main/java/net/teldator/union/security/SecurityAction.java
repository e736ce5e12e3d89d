package net.teldator.union.security;

/**
 * The SecurityAction enum is a list of actions which clients (users over the network)
 * can perform. Each enum in this list corresponds to a respective action
 * which clients might perform.
 */
public enum SecurityAction {
	
	/**
	 * Can the given client create new rooms?
	 */
	CREATE_ROOM,
	
	/**
	 * Can the given client remove rooms?
	 */	
	REMOVE_ROOM,
	
	/**
	 * Can the given client create new accounts?
	 */	
	CREATE_ACCOUNT,
	
	/**
	 * Can the given client remove accounts?
	 */	
	REMOVE_ACCOUNT,
	
	/**
	 * Can the given client log into an account?
	 */	
	LOGIN,
	
	/**
	 * Can the given client log off of an account?
	 */	
	LOGOFF,
	
	/**
	 * Can the given client access information in the client list?
	 */	
	CLIENTLIST_ACCESS,
	
	/**
	 * Can the given client access information in the room list?
	 */	
	ROOMLIST_ACCESS,
	
	/**
	 * Can the given client modify attributes on a Client object?
	 */	
	MODIFY_CLIENT_ATTRIBUTE,
	
	/**
	 * Can the given client access detailed information about other clients (i.e.
	 * they can query other clients to get a list of their attributes).
	 */	
	CLIENTINFO_ACCESS,
	
	/**
	 * Can the given client send messages to server modules?
	 */	
	SEND_SERVER_MODULE_MESSAGE,	
	
	/**
	 * Can the given client send messages to the server?
	 */	
	SEND_MESSAGE_TO_SERVER,
	
	/**
	 * Can the given client send messages to other clients?
	 */
	SEND_MESSAGE_TO_CLIENT,
	
	/**
	 * Can the given client join the given room (i.e. go into a room)?
	 */	
	JOIN_ROOM,
	
	/**
	 * Can the given client access detailed information about the room
	 */	
	ROOMINFO_ACCESS,	
	
	/**
	 * Can the given client modify an attribute on a room?
	 */	
	MODIFY_ROOM_ATTRIBUTE,	
	
	/**
	 * Can the given client modify settings on the room?
	 */	
	MODIFY_ROOM_SETTING,

	/**
	 * Can the given client send messages to room modules?
	 */	
	SEND_ROOM_MODULE_MESSAGE,
	
	/**
	 * Can the given client send messages to other clients in the room?
	 */	
	SEND_MESSAGE_TO_ROOM,
	
	/**
	 * Can the given client add or assign roles to other clients?
	 */	
	ADD_ROLE,

	/**
	 * Can the given client remove or unassign roles to other clients?
	 */	
	REMOVE_ROLE,
	
	/**
	 * Can the given client ban other clients?
	 */
	BAN,
	
	/**
	 * Can the given client unban other clients?
	 */
	UNBAN,
	
	/**
	 * Can the given client access information about other banned clients?
	 */
	BANNEDLIST_ACCESS,
	
	/**
	 * Can the given client kick other clients?
	 */
	KICK_CLIENT,
	
	/**
	 * Can the given client access information about the accounts managed by the server? 
	 */
	ACCOUNTLIST_ACCESS,
	
	/**
	 * Can the given client access information about other accounts?
	 */
	ACCOUNTINFO_ACCESS,

	/**
	 * Can the given client access information about modules?
	 */
	MODULE_ACCESS,
	
	/**
	 * Can the given client access information about UPC?
	 */
	UPC_ACCESS,
	
	/**
	 * Can the client access node information?
	 */
	NODELIST_ACCESS,
	
	/**
	 * Can the client access the server statistics?
	 */
	SERVERSTATISTICS_ACCESS;

	/**
	 * Returns a security action from the given name.
	 * 
	 * @param name the name of the security action (i.e. "LOGIN")
	 * @return the security action, or null if none has that name
	 */
	public static SecurityAction getAction(String name) {

		SecurityAction[] actions = values();
		
		for(int i = 0; i < actions.length; i++) {
			if(actions[i].name().equals(name)) {
				return actions[i];
			}
		}

		return null;
	}
	
}
