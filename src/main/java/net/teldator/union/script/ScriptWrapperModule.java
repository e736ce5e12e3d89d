package net.teldator.union.script;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.teldator.union.api.Client;
import net.teldator.union.api.Module;
import net.teldator.union.api.Room;
import net.teldator.union.api.ScriptWrapper;
import net.teldator.union.core.ServerMessage;
import net.teldator.union.core.context.ModuleContext;

import org.apache.log4j.Logger;

/**
 * This Module is a generic wrapper for scripts.
 * The Module will pass all incoming events to the script as well as
 * implement common operations and functions. 
 */
public class ScriptWrapperModule implements Module, ScriptWrapper {

	private static Logger logger = Logger.getLogger(ScriptWrapperModule.class);
	private static ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

	private ScriptEngine scriptEngine;
	private Invocable invocable;
	private String scriptFile;
	private ModuleContext moduleContext;
	private Map handlers;

	public ScriptWrapperModule() {
	}

	/* (non-Javadoc)
	 * @see net.teldator.union.api.Module#init(net.teldator.union.core.context.ModuleContext)
	 */
	@Override
	public boolean init(ModuleContext context) {	

		this.moduleContext = context;
		
		scriptFile = (String)context.getAttributes().get("_script_file");
		if(scriptFile == null) {
			logger.error("Module attribute [_script_file] is required for scripts.");
			return false;
		}
		handlers = new HashMap();
		
		scriptEngine = scriptEngineManager.getEngineByExtension(scriptFile.substring(scriptFile.lastIndexOf(".") + 1));
		if(scriptEngine == null) {
			logger.error("Could not find a script engine to run script [" + scriptFile +"].");
			return false;
		}
		
		logger.debug("Script [" + scriptFile + "] was loaded by ScriptEngine [" + 
			scriptEngine.get(ScriptEngine.NAME) + "]");
		
		try (InputStreamReader scriptReader = new InputStreamReader(new FileInputStream("modules/" + scriptFile))) {
			scriptEngine.eval(scriptReader);
			invocable = (Invocable)scriptEngine;
		} catch (Exception e) {
			logger.error("Error loading script [" + scriptFile + "].", e);
			return false;
		}

		try {
			invocable.invokeFunction("init", context, this);
		} catch (Exception e) {
			logger.error("Error invoking init method on script [" + scriptFile + "].", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the name of the script for this wrapper
	 * @return
	 */
	public String getScript() {
		return scriptFile;
	}	

	/**
	 * Not to be called on the wrapper; only logs an error. See <code>ScriptWrapper</code> API
	 * for available methods.
	 */
	public void addEventListener(String... args) {
		logger.error("addEventListener method called on ScriptWrapper for script [" + scriptFile + "]. " +
			"You should not call this method from the wrapper. See ScriptWrapper javadoc API " +
			"for appropriate methods.");	
	}

	/**
	 * Add's the given event listener to the module's room.
	 * 
	 * @param eventType
	 * @param handlerMethod
	 */
	@Override
	public void addRoomEventListener(String eventType, String handlerMethod) {
		if(moduleContext.getRoom() != null) {
			addRoomEventListener(moduleContext.getRoom(), eventType, handlerMethod);
		}
	}
	
	/**
	 * Remove's the given event listener from the module's room.
	 * 
	 * @param eventType
	 * @param handlerMethod
	 */
	@Override
	public void removeRoomEventListener(String eventType, String handlerMethod) {
		if(moduleContext.getRoom() != null) {
			removeRoomEventListener(moduleContext.getRoom(), eventType, handlerMethod);
		}		
	}	

	/**
	 * Add's the given event listener to the given room.
	 * 
	 * @param room
	 * @param eventType
	 * @param handlerMethod
	 */
	@Override
	public void addRoomEventListener(Room room, String eventType, String handlerMethod) {
		String key = "R|" + room.getQualifiedID() + "|" + eventType + "|" + handlerMethod;
		if(!handlers.containsKey(key)) {
			ScriptEventHandler h = new ScriptEventHandler(invocable, room, eventType, handlerMethod);
			room.addEventListener(eventType, h, "handleEvent");
			handlers.put(key, h);
		}
	}
		
	
	/**
	 * Removes the given event listener from the given room.
	 * 
	 * @param eventType
	 * @param handlerMethod
	 */
	@Override
	public void removeRoomEventListener(Room room, String eventType, String handlerMethod) {
		String key = "R|" + room.getQualifiedID() + "|" + eventType + "|" + handlerMethod;
		if(handlers.containsKey(key)) {
			ScriptEventHandler h = (ScriptEventHandler)handlers.remove(key);
			room.removeEventListener(eventType, h, "handleEvent");			
		}
	}

	/**
	 * Add's the given event listener to the given client. Event and method name should
	 * match corresponding script event handler function. 
	 * 
	 * @param client
	 * @param eventType
	 */
	@Override
	public void addClientEventListener(Client client, String eventType, String handlerMethod) {
		String key = "C|" + client.getClientID() + "|" + eventType + "|" + handlerMethod;
		if(!handlers.containsKey(key)) {
			ScriptEventHandler h = new ScriptEventHandler(invocable, client, eventType, handlerMethod);
			client.addEventListener(eventType, h, "handleEvent");
			handlers.put(key, h);
		}
	}	
	
	/**
	 * Remove's the given event listener from the given client.
	 * 
	 * @param client
	 * @param eventType
	 */
	@Override
	public void removeClientEventListener(Client client, String eventType, String handlerMethod) {
		String key = "C|" + client.getClientID() + "|" + eventType + "|" + handlerMethod;
		if(handlers.containsKey(key)) {
			ScriptEventHandler h = (ScriptEventHandler)handlers.remove(key);
			client.removeEventListener(eventType, h, "handleEvent");			
		}
	}
	
	/**
	 * Add's the given event listener to the server. 
	 * 
	 * @param eventType
	 */
	@Override
	public void addServerEventListener(String eventType, String handlerFunction) {
		String key = "S||" + eventType + "|" + handlerFunction;
		if(!handlers.containsKey(key)) {
			ScriptEventHandler h = new ScriptEventHandler(invocable, eventType, handlerFunction);
			moduleContext.getServer().addEventListener(eventType, h, "handleEvent");
			handlers.put(key, h);
		}
	}
		
	/**
	 * Removes the given event listener from the server.
	 * 
	 * @param eventType
	 */
	@Override
	public void removeServerEventListener(String eventType, String handlerFunction) {
		String key = "S||" + eventType + "|" + handlerFunction;
		if(handlers.containsKey(key)) {
			ScriptEventHandler h = (ScriptEventHandler)handlers.remove(key);
			moduleContext.getServer().removeEventListener(eventType, h, "handleEvent");			
		}
	}	
	
	public void invokeModuleMessage(ServerMessage message, Client client) throws Exception {
		invocable.invokeFunction(message.getMessageName(), new Object[] {message, client});
	}	

	/* (non-Javadoc)
	 * @see net.teldator.union.api.Module#shutdown()
	 */
	@Override
	public void shutdown() {
		
		Iterator i = handlers.values().iterator();
		while(i.hasNext()) {
			ScriptEventHandler h = (ScriptEventHandler)i.next();
			h.removeEventListener();
		}
		
		try {
			if(invocable != null) {
				invocable.invokeFunction("shutdown");
			}
		} catch (Exception e) {
			logger.error("Error invoking shutdown method on script [" + scriptFile + "].", e);
		}		
		
		scriptEngine = null;
		invocable = null;		
	}
	
}
