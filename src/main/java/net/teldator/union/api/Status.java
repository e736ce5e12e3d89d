package net.teldator.union.api;

/**
 * Defines a list of String values, or "status codes", that identify the success or failure of an operation.
 */
public class Status {
    
    /** A client with the specified ID was not found */
    public final static String CLIENT_NOT_FOUND = "CLIENT_NOT_FOUND";
    
    /**
     * A room with the specified ID was not found
     */
    public final static String ROOM_NOT_FOUND = "ROOM_NOT_FOUND";
    
    /** An error has occurred */
    public final static String ERROR = "ERROR";
    
    /** 
     * The operation was successful 
     */
    public final static String SUCCESS = "SUCCESS";
    
    /**
     * A room with the specified ID already exists
     */
    public final static String ROOM_EXISTS = "ROOM_EXISTS";
    
    /**
     * The room has reached its client capacity.
     */
    public final static String ROOM_FULL = "ROOM_FULL";
    
    /**
     * The client has already joined the room.
     */
    public final static String ALREADY_IN_ROOM = "ALREADY_IN_ROOM";
    
    /**
     * The client has not joined the room.
     */
    public final static String NOT_IN_ROOM = "NOT_IN_ROOM";
    
    /**
     * The client is already observing the room.
     */
    public final static String ALREADY_OBSERVING = "ALREADY_OBSERVING";
    
    /**
     * The client is not observing the room.
     */
    public final static String NOT_OBSERVING = "NOT_OBSERVING";    
    
    /**
     * Authorization failed.
     */
    public final static String AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
    
    /**
     * Authorization is required.
     */
    public final static String AUTHORIZATION_REQUIRED = "AUTHORIZATION_REQUIRED";
    
    /**
     * No matching attribute was found.
     */
    public final static String ATTR_NOT_FOUND = "ATTR_NOT_FOUND";
    
    /**
     * The attribute is immutable.
     */
    public final static String IMMUTABLE = "IMMUTABLE";
    
    /**
     * The attribute is for server access only.
     */
    public final static String SERVER_ONLY = "SERVER_ONLY";
    
    /**
     * The client is already watching.
     */
    public final static String ALREADY_WATCHING = "ALREADY_WATCHING";
    
    /**
     * The client is not watching.
     */
    public final static String NOT_WATCHING = "NOT_WATCHING";    
    
    /**
     * The evaluation failed.
     */
    public final static String EVALUATION_FAILED = "EVALUATION_FAILED";
    
    /**
     * The specified qualifier is invalid.
     */
    public final static String INVALID_QUALIFIER = "INVALID_QUALIFIER";
    
    /**
     * An account with the specified userID already exists.
     */
    public final static String ACCOUNT_EXISTS = "ACCOUNT_EXISTS";

    /**
     * An account with the specified userID was not found.
     */
    public final static String ACCOUNT_NOT_FOUND = "ACCOUNT_NOT_FOUND";

    /**
     * The client is already logged in.
     */
    public final static String ALREADY_LOGGED_IN = "ALREADY_LOGGED_IN";

    /**
     * The client is not logged in.
     */
    public final static String NOT_LOGGED_IN = "NOT_LOGGED_IN";

    /**
     * The client has been shutdown.
     */
    public final static String CLIENT_SHUTDOWN = "CLIENT_SHUTDOWN";

    /**
     * The operation is not allowed due to security setting.
     */
    public final static String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * The security role was not found
     */
    public final static String ROLE_NOT_FOUND = "ROLE_NOT_FOUND";

    /**
     * The security role was already assigned
     */
    public final static String ALREADY_ASSIGNED = "ALREADY_ASSIGNED";

    /**
     * The security role was not assigned
     */
    public final static String NOT_ASSIGNED = "NOT_ASSIGNED";

    /**
     * The userID is already banned
     */
    public final static String ALREADY_BANNED = "ALREADY_BANNED";

    /**
     * The userID is not banned
     */
    public final static String NOT_BANNED = "NOT_BANNED";
}
