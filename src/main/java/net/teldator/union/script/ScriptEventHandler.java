/*
 * Forwards room, client or server events to a named function in a script. Each instance remembers
 * the scope it listens on: a room id, a client id, or neither for the server. Each dispatched
 * event is passed to the script function as its only argument. The wrapper module registers
 * instances under the method name "handleEvent" and calls removeEventListener to detach them from
 * that same scope.
 */
package net.teldator.union.script;

import javax.script.Invocable;

import net.teldator.union.api.Client;
import net.teldator.union.api.Room;
import net.teldator.union.core.Union;
import net.teldator.union.core.event.ClientEvent;
import net.teldator.union.core.event.RoomEvent;
import net.teldator.union.core.event.ServerEvent;
import net.teldator.union.core.exception.ClientNotFoundException;
import net.teldator.union.core.exception.RoomNotFoundException;

import org.apache.log4j.Logger;

/**
 * This class holds an event handler which will
 * look for a function on the script
 * with the given name and will invoke it
 * with the event as a parameter when
 * the event is dispatched.
 */
public class ScriptEventHandler {

	private static Logger logger = Logger.getLogger(ScriptEventHandler.class);
	
	/**
	 * At most one of roomId and clientId is set, depending on the constructor used; both null
	 * means server scope.
	 */
	private String roomId;
	private String clientId;
	private String eventName;
	/**
	 * Name of the script function invoked for every event, resolved at each call rather than when
	 * the handler is built.
	 */
	private String handlerFunction;
	
	private Invocable script;
	
	public ScriptEventHandler(Invocable i, Room room, String eventName, String handlerFunction) {
		super();

		script = i;
		this.roomId = room.getQualifiedID();
		this.eventName = eventName;
		this.handlerFunction = handlerFunction;
	}	
	
	public ScriptEventHandler(Invocable i, Client client, String eventName, String handlerFunction) {
		super();

		script = i;
		this.clientId = client.getClientID();
		this.eventName = eventName;
		this.handlerFunction = handlerFunction;
	}

	public ScriptEventHandler(Invocable i, String eventName, String handlerFunction) {
		super();
		
		script = i;
		this.eventName = eventName;
		this.handlerFunction = handlerFunction;
	}
	
	/**
	 * Any failure in the script, such as a missing function or an error thrown inside it, is
	 * logged and kept from reaching the event dispatcher.
	 */
	public void handleEvent(RoomEvent event) {
		try {
			script.invokeFunction(handlerFunction, event);
		} catch (Exception e) {
			logger.error("Error invoking method on script.", e);
		}
	}	
	
	public void handleEvent(ClientEvent event) {
		try {
			script.invokeFunction(handlerFunction, event);
		} catch (Exception e) {
			logger.error("Error invoking method on script.", e);
		}		
	}
	
	public void handleEvent(ServerEvent event) {
		try {
			script.invokeFunction(handlerFunction, event);
		} catch (Exception e) {
			logger.error("Error invoking method on script.", e);
		}		
	}
	
	/**
	 * Chooses the scope by which id is set. A room or client that can no longer be found has no
	 * listener left to detach, so its not-found exception is ignored.
	 */
	public void removeEventListener() {
		if(roomId != null) {
			try {
				Union.getInstance().getServer().getLocalRoom(roomId).removeEventListener(eventName, this, "handleEvent");
			} catch (RoomNotFoundException e) {}
			roomId = null;
		} else if(clientId != null) {
			try {
				Union.getInstance().getServer().findClient(clientId).removeEventListener(eventName, this, "handleEvent");
			} catch (ClientNotFoundException e) {}
			clientId = null;
		} else {
			Union.getInstance().getServer().removeEventListener(eventName, this, "handleEvent");
		}
	}
	
	
}
