package net.teldator.union.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Roles in the Union server, each with an id and a bit
 * value for use in role masks.
 */
public enum SecurityRole {

	/**
	 * Used when common role for clients  is to be asserted.
	 */
	ALL("ALL", 0x01),
	
	/**
	 * Used when relationship between client and itself is to be asserted
	 */
	SELF("SELF",0x02),
	
	/**
	 * Indicates a common role for all clients
	 */
	USER("USER",0x04),
	
	/**
	 * Indicates a moderator role
	 */
	MODERATOR("MODERATOR",0x08),
	
	/**
	 * Indicates a occupant role in a particular room
	 */
	ROOM_OCCUPANT("ROOM_OCCUPANT",0x10),
	
	/**
	 * Indicates an observer role in a particular room
	 */
	ROOM_OBSERVER("ROOM_OBSERVER",0x20),
	
	/**
	 * Indicates an owner role in a particular room
	 */
	ROOM_OWNER("ROOM_OWNER",0x40);
	
	/**
	 * The id used for comparison
	 */
	public String id;
	
	/**
	 * The bit value used when roles are combined into a mask
	 */
	public int bit;
	
	/**
	 * Used for role id -> role lookup
	 */
	private static Map rolesById;
	
	static {
		
		rolesById = new HashMap();
		
		SecurityRole[] securityRoles = SecurityRole.values();
		
		for(int i = 0; i < securityRoles.length; i++) {
			rolesById.put(securityRoles[i].id, securityRoles[i]);
		}
		
	}

	private SecurityRole(String id, int bit){
		this.id = id;
		this.bit = bit;
	}

	/**
	 * Returns the role associated with the given id
	 * @param roleId
	 * @return
	 */
	public static SecurityRole getRole(String roleId) {
		return (SecurityRole)rolesById.get(roleId);
	}
}
