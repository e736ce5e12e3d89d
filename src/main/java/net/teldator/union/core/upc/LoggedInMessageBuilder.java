package net.teldator.union.core.upc;

import java.util.HashMap;
import java.util.Map;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.UpdateLevel;

/** This class is used to build the Logged In message(s) being
 *  broadcasted to occupancies in room. */
public class LoggedInMessageBuilder {
	
	private String    clientId;
	private String    clientName;
	private String    roomId;
	private String    globalAttrs;
	private String    roomAttrs;
	private int       updateMask;
	private int       globalMask;
	private int       roomMask;	
	private Map messageCache;
	
	private static int occupantMask;
	private static int observerMask;
	
	/**
	 * The public constructor for the LoggedInMessageBuilder. This
	 * is the class that will be in charge of creating all
	 * of the Logged In messages for the different update levels
	 * required by the clients in the room.
	 * @param occupancy Occupant or Observer
 	 */
	public LoggedInMessageBuilder(Occupancy occupancy,
			                       String clientId,
						           String clientName, 
						           String roomId,
						           String globalAttrs,
						           String roomAttrs){
		
		messageCache = new HashMap();
		
		this.clientId = clientId;
		this.clientName = clientName;
		this.roomId = (roomId != null) ? roomId : "";
		this.globalAttrs = (globalAttrs != null) ? globalAttrs : "";
		this.roomAttrs   = (roomAttrs   != null) ? roomAttrs   : "";
		
		// Configure the masks based on whether this message
		// is for an occupant or observer.
		switch (occupancy) {
		
			// A null occupancy makes this switch throw NullPointerException. Any value not listed
			// here leaves all three masks at 0, so every receiver gets empty attribute args.
			case OCCUPANT: {
				updateMask = occupantMask;
				globalMask = UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit;
				roomMask = UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit;
				break;	
			}
			
			case OBSERVER: {
				updateMask = observerMask;
				globalMask = UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit;
				roomMask = UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit;
				break;
			}
		} 	
	}

	/** Staticly initializes the occupantMask. */
	static {
		// Static blocks run at class initialisation, before any constructor call, so both masks
		// are already set when the constructor copies them.
		occupantMask = (UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit |
					    UpdateLevel.OCCUPANT_SHARED_ROOM_ATTRIBUTES.bit);
	}
	
	/** Staticly initializes the observerMask. */
	static {
		observerMask = (UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit |
				        UpdateLevel.OBSERVER_SHARED_ROOM_ATTRIBUTES.bit);
	}

	/**
	 * The method for building the xml message used when sending these messages
	 * to the user. This method returns a cached message if it is available for
	 * the update level provided.
	 * 
	 * @param remoteClient
	 *            The client whose update levels for the room select the message.
	 * @return The requested xml message in the proper update(sync) level.
	 */
	public UPCMessage buildMessage(LocalClient remoteClient) {
		
		// Two relevant bits give at most 4 cache keys. Bits outside this builder's occupant or
		// observer mask never produce a separate message.
		Integer updateLevel = remoteClient.getUpdateLevels(roomId) & updateMask;
		
		UPCMessage message = (UPCMessage)messageCache.get(updateLevel);

		// Check the cache for the requested update level.
		if (message == null) {
			// The arg order here is clientId, clientName, global attrs, roomId, room attrs. This
			// differs from the room update messages, with roomId placed between the two attribute
			// args.
			message = new UPCMessage(UPCMethod.S2C_LOGGED_IN.id);
			message.addArg(clientId);
			message.addArg(clientName, true);
			
			if ((updateLevel & globalMask) != 0)
				message.addArg(globalAttrs, true);
			else
				message.addArg("");
			
			message.addArg(roomId, true);
			
			if ((updateLevel & roomMask) != 0) 
				message.addArg(roomAttrs, true);	
			else
				message.addArg("");
				
			// The same message object is returned to every receiver whose masked level matches, so
			// it must not be altered after it is cached.
			messageCache.put(updateLevel, message);
		}
		
		return message;
	}
}
