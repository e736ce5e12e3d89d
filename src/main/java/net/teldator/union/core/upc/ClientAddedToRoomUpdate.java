package net.teldator.union.core.upc;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.UpdateLevel;

/**
 * This class is used to build the "Client Added To Room" messages sent to
 * clients if relevant update levels have been activated.
 */
public class ClientAddedToRoomUpdate {
	
	private String clientId;
	private String clientName;
	private String roomId;
	private String globalAttrs;
	private String roomAttrs;
	private String globalAttrsAlt;
	private String roomAttrsAlt;
						  
	private Map messageCache;

	/** The mask used by occupants. */
	private static int updateMask;

	static {
		updateMask = (UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit |
				      UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit |
					  UpdateLevel.OCCUPANT_LOGIN_LOGOFF.bit);
	}
	
	/**
	 * The public constructor for the ClientAddedToRoomUpdate. This is the
	 * class that will be in charge of creating all of the ClientAddedToRoom
	 * messages for the different update levels required by the clients in the
	 * room.
	 * 
	 * @param roomId
	 *            The id of the room that this update is coming from.
	 * @param globalAttrs
	 *            The string containing all of the global attribute data on the
	 *            LocalClient.
	 * @param roomAttrs
	 *            The string containing the room attribute data for the client.
	 */
	
	public ClientAddedToRoomUpdate(String clientId,
						  String clientName,
						  String roomId,
	                      String globalAttrs,
	                      String roomAttrs,
	                      String globalAttrsAlt,
	                      String roomAttrsAlt) {
		messageCache = new HashMap();
		
		this.clientId = clientId;
		this.clientName = clientName;
		// Unlike the attribute strings, roomId is stored as given, so a null roomId reaches both
		// getUpdateLevels and the first arg.
		this.roomId = roomId;	
		this.globalAttrs = (globalAttrs != null) ? globalAttrs : "";
		this.roomAttrs   = (roomAttrs   != null) ? roomAttrs   : "";
		this.globalAttrsAlt =  (globalAttrsAlt != null) ? globalAttrsAlt : "";
		this.roomAttrsAlt =  (roomAttrsAlt != null) ? roomAttrsAlt : "";
		
	}
	
	/**
	 * The method for building the xml message used when sending these messages
	 * to the user. This method returns a cached message if it is available for
	 * the update level provided.
	 * 
	 * @param occupant
	 *            The client whose update levels for the room select the message.
	 * @return The requested xml message in the proper update(sync) level.
	 */
	public UPCMessage buildMessage(LocalClient occupant) {
		
		// Only the occupant global, occupant room and login bits matter, so there are at most 8
		// cache keys. Receivers with equal masked levels get the same message object.
		Integer updateLevels = occupant.getUpdateLevels(roomId) & updateMask;
		
		UPCMessage message = (UPCMessage)messageCache.get(updateLevels);

		// Check the cache for the requested update level.
		if (message == null) {
			// The arg order is roomId, clientId, clientName, global attrs, room attrs. Excluded
			// sets are sent as "" to keep the positions fixed.
			message = new UPCMessage(UPCMethod.S2C_CLIENT_ADDED_TO_ROOM.id);
			message.addArg(roomId , true);
			message.addArg(clientId);
			message.addArg(clientName, true);
		
			// With the login bit, a non-empty alt string is appended after "|"; if either string
			// is empty, only the other is sent. For example "x" and "" give "x".
			if ((updateLevels & UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit) != 0) {
				if ((updateLevels & UpdateLevel.OCCUPANT_LOGIN_LOGOFF.bit) != 0) {
					if ("".equals(globalAttrs))
						message.addArg(globalAttrsAlt);
				    else
				    	if ("".equals(globalAttrsAlt))
				    		message.addArg(globalAttrs);
				    	else
				        	message.addArg(globalAttrs + "|" + globalAttrsAlt);
				}
				else
					message.addArg(globalAttrs);
			}
			else
				message.addArg("");


			if ((updateLevels & UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit) != 0) {
				if ((updateLevels & UpdateLevel.OCCUPANT_LOGIN_LOGOFF.bit) != 0) {
					if ("".equals(roomAttrs))
						message.addArg(roomAttrsAlt);
				    else
				    	if ("".equals(roomAttrsAlt))
				    		message.addArg(roomAttrs);
				    	else
				        	message.addArg(roomAttrs + "|" + roomAttrsAlt);
				}
				else
					message.addArg(roomAttrs);
			}
			else
				message.addArg("");
			
			// Caching assumes the attribute fields never change after construction, since they are
			// never reassigned here.
			messageCache.put(updateLevels, message);
		}
		
		return message;
	}
}
