package net.teldator.union.core.upc;

/** This class is used to build the JoinedRoom message.
 *  The message is the same for every receiver, so it is
 *  built once in the constructor and there is no
 *  buildMessage() method. */
public class JoinedRoomMessage {
	
	/** The prebuilt JoinedRoom message. */
	public final UPCMessage message;
		
	/**
	 * Builds the JoinedRoom message for the given room.
	 * @param roomId The id of the joined room.
 	 */
	public JoinedRoomMessage(String roomId) {
		message = new UPCMessage(UPCMethod.S2C_JOINED_ROOM.id);
		// This single message object is given to every receiver, so nothing may add args or
		// otherwise change it after construction.
		message.addArg(roomId, true);
	}
}
