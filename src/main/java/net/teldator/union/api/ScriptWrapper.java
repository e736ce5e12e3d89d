package net.teldator.union.api;

/**
 * Lets scripts register event handler functions on rooms, clients and the server.
 */
public interface ScriptWrapper {

    /**
     * Enables script-based event handler functions to be used as event listeners on a room
     * @param roomID the ID of the room firing the event
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void addRoomEventListener( String roomID, String handlerName );
    
    /**
     * Disables script-based event handler functions from being used as event listeners on a room
     * @param roomID the ID of the room firing the event
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void removeRoomEventListener( String roomID, String handlerName );
    
    /**
     * Enables script-based event handler functions to be used as event listeners on a room
     * @param room the room firing the event
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void addRoomEventListener( Room room, String type, String handlerName );
    
    /**
     * Disables script-based event handler functions from being used as event listeners on a room
     * @param room the room emitting the event
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void removeRoomEventListener( Room room, String type, String handlerName );
    
    /**
     * Enables script-based event handler functions to be used as event listeners on a client
     * @param client the client firing the event
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void addClientEventListener( Client client, String type, String handlerName );

    /**
     * Disables script-based event handler functions from being used as event listeners on a client
     * @param client the client emitting the event
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void removeClientEventListener( Client client, String type, String handlerName );

    /**
     * Enables script-based event handler functions to be used as event listeners on the server
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void addServerEventListener( String type, String handlerName );

    /**
     * Disables script-based event handler functions from being used as event listeners on the server
     * @param type the type of event to listen for
     * @param handlerName the name of the function which will be invoked in the script engine on the specified event
     */
    public void removeServerEventListener( String type, String handlerName );

}
