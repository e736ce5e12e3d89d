package net.teldator.union.core.upc;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.UpdateLevel;

/**
 * This class is used to build the "Client Observed Room" messages sent to
 * clients if relevant update levels have been activated.
 */
public class ObservedRoomUpdate {
	
	private String clientId;
	private String clientName;
	private String roomId;
	private String globalAttrs;
	private String roomAttrs;
	private String globalAttrsAlt;
	private String roomAttrsAlt;
	private Map messageCache;
	private static int updateMask;

	/**
	 * The public constructor for the ObservedRoomUpdate. This is the class that
	 * will be in charge of creating all of the ObservedRoom messages for the
	 * different update levels required by the clients in the room.
	 * 
	 * @param roomId
	 *            The id of the room that this update is coming from.
	 * @param globalAttrs
	 *            The string containing all of the global attribute data on the
	 *            Client.
	 * @param roomAttrs
	 *            The string containing the room attribute data for the client.
	 */
	public ObservedRoomUpdate(String clientId,
							  String clientName,
							  String roomId,
	                          String globalAttrs,
	                          String roomAttrs,
	                          String globalAttrsAlt,
	                          String roomAttrsAlt) {
		messageCache = new HashMap();
		
		this.clientId = clientId;
		this.clientName = clientName;
		// roomId, globalAttrs, roomAttrs and the two alt strings default to "" when null; clientId
		// and clientName are stored as given. The cache assumes these values never change after
		// construction.
		this.roomId = (roomId != null) ? roomId : "";	
		this.globalAttrs = (globalAttrs != null) ? globalAttrs : "";
		this.roomAttrs   = (roomAttrs   != null) ? roomAttrs   : "";
		this.globalAttrsAlt =  (globalAttrsAlt != null) ? globalAttrsAlt : "";  
		this.roomAttrsAlt =    (roomAttrsAlt   != null) ?   roomAttrsAlt : "";
		
	}
	
	/** The mask used by observers. */
	static {
		// Only these three bits affect the message content. Any other update-level bits are
		// dropped before the cache lookup.
		updateMask = (UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit |
				      UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit |
					  UpdateLevel.OBSERVER_LOGIN_LOGOFF.bit);
	}
	
	/**
	 * The method for building the xml message used when sending these messages
	 * to the user. This method returns a cached message if it is available for
	 * the update level provided.
	 * 
	 * @param remoteObserver
	 *            The client whose update levels for the room select the message.
	 * @return The requested xml message in the proper update(sync) level.
	 */
	public UPCMessage buildMessage(LocalClient remoteObserver) {
	
		// Masking lets clients that differ only in unrelated bits share one cached message. Three
		// bits give at most 2^3 = 8 distinct keys, so at most 8 messages are ever built.
		Integer updateLevel = remoteObserver.getUpdateLevels(roomId) & updateMask;
		
		UPCMessage message = (UPCMessage)messageCache.get(updateLevel);

		// Check the cache for the requested update level.
		if (message == null) {
			// The args are positional: roomId, clientId, clientName, global attrs, room attrs. An
			// excluded attribute set still adds "" so later args keep their positions.
			message = new UPCMessage(UPCMethod.S2C_CLIENT_OBSERVED_ROOM.id);
			message.addArg(roomId , true);
			message.addArg(clientId);
			message.addArg(clientName, true);
		
			// With the login bit set, the alt string is joined after "|", and a "|" appears only
			// when both parts are non-empty. For example "a" and "b" give "a|b", while "" and "b"
			// give "b".
			if ((updateLevel & UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit) != 0) {
				if ((updateLevel & UpdateLevel.OBSERVER_LOGIN_LOGOFF.bit) != 0) {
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


			if ((updateLevel & UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit) != 0) {
				if ((updateLevel & UpdateLevel.OBSERVER_LOGIN_LOGOFF.bit) != 0) {
					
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
			
			// Cached messages are handed to every receiver with the same masked level, so callers
			// must not modify a returned message.
			messageCache.put(updateLevel, message);
		}
		
		return message;
	}
}
