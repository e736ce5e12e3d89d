/*
 * Holds the names of configuration elements and attributes as string constants, grouped by the
 * section they belong to. Several constants carry the same text, such as IP and NODE_IP or ID and
 * NODE_ID, so code reading different sections matches the same key. Each value must match the
 * configuration text exactly, and the file mixes underscore names like client_timeout with
 * hyphenated ones like retry-interval.
 */
package net.teldator.union.core;

public class ConfigNames {
  // Union elements and attributes
  public static final String UNION = "union";

  // Server elements and attributes
  public static final String SERVER = "server";
  public static final String UNION_HOME = "union_home";

  public static final String ADMIN = "admin";
  public static final String IP = "ip";
  public static final String PORT = "port";
  public static final String PASSWORD = "password";

  /**
   * Underscore style, unlike the hyphenated remote-client-rules and retry-interval below, so each
   * constant must be copied exactly rather than retyped.
   */
  public static final String CLIENT_TIMEOUT = "client_timeout";
  
  public static final String CLIENT_ACTIVITY_TIMEOUT = "client_activity_timeout";
  
  public static final String SECURITY = "security";
  
  // Security sub-elements
  public static final String CONNECT_REFUSAL_RECIPIENTS = "connect_refusal_recipients";
  public static final String RECIPIENT = "recipient";
  public static final String REMOTE_CLIENT_RULES = "remote-client-rules";
  public static final String RULE = "rule";
  public static final String ACTION = "action";
  
  // Roles sub-element
  public static final String ROLES = "roles";
  public static final String ID = "id";
  
  // Gateways elements and attributes
  public static final String GATEWAYS = "gateways";
  public static final String GATEWAY = "gateway";
  public static final String MODULES = "modules";
  public static final String MODULE = "module";
  public static final String SOURCE = "source";

  // Rooms elements and attributes
  public static final String ROOMS = "rooms";
  public static final String ROOM = "room";
  public static final String ATTRIBUTE = "attribute";
  public static final String ATTRIBUTES = "attributes";
  public static final String NAME = "name";
  public static final String VALUE = "value";

	// Persistence elements
	public static final String PERSISTENCE = "persistence";
	/**
	 * ModuleLoader compares a module's type against the literal "class", which is the same text as
	 * this constant.
	 */
	public static final String CLASS = "class";
	public static final String DATASOURCE = "datasource";
	public static final String ACCOUNTS = "accounts";
	public static final String DATASETS = "datasets";

	// Persistent attributes
	public static final String SERVER_ATTRIBUTES = "server-attributes";
	public static final String ROOM_ATTRIBUTES = "room-attributes";
	public static final String ACCOUNT_ATTRIBUTES = "account-attributes";

  // Datasource and Accounts attributes
  public static final String SCOPE = "scope";
  
  // Cluster elements
  public static final String CLUSTER = "cluster";
  public static final String AFFINITY = "affinity";
  public static final String ADDRESS = "address";
  public static final String DURATION = "duration";
  
  // Nodes elements
  public static final String NODES = "nodes";
  public static final String NODE = "node";
  /**
   * Same text as IP; the separate constant lets node-level lookups change without touching the
   * server-level one.
   */
  public static final String NODE_IP = "ip";
  /**
   * Same text as PORT.
   */
  public static final String NODE_PORT = "port";
  
  // Node attributes
  public static final String RETRY_INTERVAL = "retry-interval";
  public static final String RETRY_DURATION = "retry-duration";
  /**
   * Same text as ID, so a lookup through either constant finds the same attribute.
   */
  public static final String NODE_ID = "id";
  
  // Remote Gateway Attributes
  public static final String TYPE = "type";
  
  // Remote Node Attributes
  public static final String NODE_NAME = "name";
  
}
