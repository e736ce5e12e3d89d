/*
 * Parses one node's XML configuration file into definition objects inside the constructor, then
 * exposes them through getters. The constructor reads the server section first, then persistence,
 * gateways, modules, rooms, security and cluster; only server is required. Invalid modules and
 * nameless room attributes are logged and skipped, while any other exception, including a missing
 * server element, is logged and rethrown as UnionException. Every container is created before
 * parsing, so a section that is absent leaves an empty collection or an empty definition rather
 * than null.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.exception.UnionException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The configuration for a single Union node.
 */
public class ServerConfig {
	private static Logger logger = Logger.getLogger(ServerConfig.class);
	/**
	 * Taken from client_timeout: -1 when the element is absent, and 0 when the text is not an
	 * integer, because that parse error is only logged.
	 */
	private int clientTimeout;
	/**
	 * Taken from client_activity_timeout, with the same rules: -1 when absent, 0 after a logged
	 * parse error.
	 */
	private int clientActivityTimeout;
	/**
	 * Not read from the file; it stays 0 unless setSessionTimeout is called.
	 */
	private int sessionTimeout;
	/**
	 * Raw, untrimmed text of union_home, or null when that element is absent.
	 */
	private String unionHome;
	private List gateways;
	private List modules;
	private List rooms;
	/**
	 * A set of AttributeDef; because equality compares names only, a repeated server attribute
	 * name keeps the first value.
	 */
	private Set attributes;	
	private SecurityDef security;
	private DataSourceDefList persistence;
	private ClusterDef cluster;

	public ServerConfig(String path) throws Exception {
		// All containers exist before parsing starts, so each getter has an object to return even
		// if its section never appears.
		attributes = new HashSet();		
		gateways = new ArrayList();		
		modules = new ArrayList();
		rooms = new ArrayList();
		security = new SecurityDef();
		persistence = new DataSourceDefList();
		cluster = new ClusterDef();
		SAXReader reader = new SAXReader();		
		try {
			// Do not resolve external entities or DTDs.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A read or parse failure goes to the outer catch, which logs it and rethrows it as
			// UnionException.
			Document doc = reader.read(path);
			Element root = doc.getRootElement();
			
			// === Find <server> root ===
			Element e = root.element("server");			
			
			// Only the server element is required; throwing here ends construction through the
			// outer catch.
			if(e == null) {
				logger.warn("Element [server] is required.");
				throw new Exception("Element [server] is required.");						
			}			
			
			// Stays null if union_home is absent; the text is not trimmed.
			unionHome = getElementText(e, "union_home");

			try {				
				// A missing client_timeout becomes "-1". For example, "30" gives 30, no element
				// gives -1, and "abc" logs an error and leaves the field at 0.
				String timeout = getElementText(e, "client_timeout");		
				if(timeout == null)
					timeout = "-1";
				setClientTimeout(Integer.parseInt(timeout));
			} catch(NumberFormatException nfe) {
				logger.error("client_timeout must be a postive integer or -1.");
			}

			try {
				// Parsed the same way as client_timeout: absent gives -1, and a non-integer is
				// logged and leaves 0.
				String timeout = getElementText(e, "client_activity_timeout");					
				if(timeout == null)
					timeout = "-1";
				setClientActivityTimeout(Integer.parseInt(timeout));
			} catch(NumberFormatException nfe) {
				logger.error("client_timeout must be a postive integer or -1.");
			}
			
			// This local variable hides the attributes field, but addAttribute inside the loop
			// still writes to the field.
			Element attributes = e.element("attributes");
			if(attributes != null) {	
				Iterator i = attributes.elements("attribute").iterator();							
				while(i.hasNext()) {
					Element attr = (Element)i.next();
					// Values are stored as the element's raw String text, and no validate call is
					// made here, unlike for room attributes.
					AttributeDef attrDef = new AttributeDef();
					attrDef.setName(attr.attributeValue("name"));
					attrDef.setValue(attr.getText());
					addAttribute(attrDef);
				}
			}																								

			// === Find <persistence> root ===
			e = root.element("persistence");			
			// The persistence section is optional; each datasource element yields one
			// DataSourceDef, added in document order.
			if(e != null) {			
				// Handle each datasource.
				Iterator datasources = e.elements("datasource").iterator();				 
				while(datasources.hasNext()) {
					Element datasource = (Element)datasources.next();
					DataSourceDef dataSourceDef = new DataSourceDef();
					// setId runs before the children are read, so a class child can override the
					// class name that setId picks for the union id.
					dataSourceDef.setId(datasource.attributeValue("id"));
					// Children are matched by element name, and any child not named below is
					// ignored.
					Iterator children = datasource.elements().iterator();
					while(children.hasNext()) {
						Element child = (Element)children.next();
						if("class".equals(child.getName()))
							dataSourceDef.setClassName(child.getText());
						else if("attributes".equals(child.getName())) {
							Iterator a = child.elements("attribute").iterator();
							while(a.hasNext()) {
								Element attrElement = (Element)a.next();
								dataSourceDef.addAttribute(attrElement.attributeValue("name"), attrElement.getText());
							}																				
						} else if("accounts".equals(child.getName())) {
							// The presence of an accounts element alone turns accounts on; its
							// content is not read.
							dataSourceDef.setAccountsEnabled(true);
						} else if("datasets".equals(child.getName())) {
							// Each name child becomes a dataset; repeated names collapse in the
							// set.
							Iterator a = child.elements("name").iterator();
							while(a.hasNext()) {
								Element attrElement = (Element)a.next();
								dataSourceDef.addDataset(attrElement.getText());
							}																				
						} else if("server-attributes".equals(child.getName())) {
							Iterator a = child.elements("name").iterator();
							while(a.hasNext()) {
								Element attrElement = (Element)a.next();
								dataSourceDef.addServerAttribute(attrElement.getText());
							}																				
						} else if("room-attributes".equals(child.getName())) {
							// Each room child becomes a RoomScopeDef holding its id attribute and
							// the text of its name children.
							Iterator a = child.elements("room").iterator();
							while(a.hasNext()) {
								Element attrElement = (Element)a.next();
								RoomScopeDef scope = new RoomScopeDef();							
								scope.setId(attrElement.attributeValue("id"));
								Iterator n = attrElement.elements("name").iterator();							
								while(n.hasNext()) {															
									Element attrNameElement = (Element)n.next();
									scope.addName(attrNameElement.getText());
								}
								dataSourceDef.addRoomAttribute(scope);
							}																				
						} else if("account-attributes".equals(child.getName())) {
							// Account scopes use scope elements where room scopes use room
							// elements; otherwise the two are read the same way.
							Iterator a = child.elements("scope").iterator();
							while(a.hasNext()) {
								Element attrElement = (Element)a.next();
								AccountScopeDef scope = new AccountScopeDef();							
								scope.setId(attrElement.attributeValue("id"));
								Iterator n = attrElement.elements("name").iterator();							
								while(n.hasNext()) {															
									Element attrNameElement = (Element)n.next();
									scope.addName(attrNameElement.getText());
								}
								dataSourceDef.addAccountAttribute(scope);
							}																				
						}
					}
					persistence.addDataSource(dataSourceDef);
				}
			}		

			// === Find <gateways> root ===
			e = root.element("gateways");			
			if(e != null){			
				Iterator i = e.elements("gateway").iterator();				
				while(i.hasNext()) {				
					Element node = (Element)i.next();
					GatewayDef gwDef = new GatewayDef();
					gwDef.setId(node.attributeValue("id"));
					gwDef.setType(node.attributeValue("type"));
					// Every child element of a gateway is stored by its name with its text, so if
					// a child name repeats, put keeps only the last text.
					Map attr = new HashMap();
					Iterator j = node.elements().iterator();
					while(j.hasNext()) {
						Element childNode = (Element)j.next();
						attr.put(childNode.getName(), childNode.getText());
					}
					gwDef.setAttributes(attr);
					addGateway(gwDef);
				}								
			}
			
			// === Find <modules> root === 
			e = root.element("modules");
			if(e != null) {
				// For each module, the id and source text are trimmed, and the type comes from the
				// source element's type attribute, so a module without a source has a null type
				// and fails validate.
				Iterator i = e.elements("module").iterator();
				ModuleDef module;
				Iterator j;			
				while(i.hasNext()) {
					Element node = (Element)i.next();
					module = new ModuleDef();
					j = node.elements().iterator();			
					while(j.hasNext()) {
						Element n = (Element)j.next();
						if("id".equals(n.getName()))
							module.setID(n.getText().trim());
						else if("source".equals(n.getName())) {
							module.setSource(n.getText().trim());
							module.setType(n.attributeValue("type"));
						} else if("attributes".equals(n.getName())) {
							Iterator attrItr = n.elements("attribute").iterator();
							while(attrItr.hasNext()) {
								Element attrElement = (Element)attrItr.next();
								module.addAttribute(attrElement.attributeValue("name"), attrElement.getText());
							}																				
						}
					}
					// A module that fails validate is logged with its id and left out, and parsing
					// carries on with the next module.
					try {
						module.validate();					
						modules.add(module);
					} catch(Exception ex) {
						logger.error("Could not deploy module with id [" + module.getID() + "].  Error Message [" + ex.getMessage() + "].", ex);
					}
				}
			}		

			// === Find <rooms> root ===		
			e = root.element("rooms");
			if(e != null) {
				Iterator i = e.elements("room").iterator();																
				while(i.hasNext()) {
					Element node = (Element)i.next();					
					RoomDef room = new RoomDef();										
					
					// The id is taken untrimmed and is null if the element is absent, which
					// replaces RoomDef's default empty id with null.
					String id = getElementText(node, "id");
					room.setRoomID(id);					
										
					// Rooms defined in the config file keep their instance when they become empty.
					AttributeDef dieOnEmpty = new AttributeDef();
					dieOnEmpty.setName("_DIE_ON_EMPTY");
					// Stored as a Boolean, while attributes read from the file hold String text.
					dieOnEmpty.setValue(false);
					// Added before the file's own attributes, so a room attribute in the file
					// named _DIE_ON_EMPTY is ignored by the set, which compares by name.
					room.addAttribute(dieOnEmpty);
					
					Element roomAttributes = node.element("attributes");
					if(roomAttributes != null) {	
						Iterator j = roomAttributes.elements("attribute").iterator();							
						while(j.hasNext()) {
							Element attr = (Element)j.next();
							AttributeDef attrDef = new AttributeDef();
							attrDef.setName(attr.attributeValue("name"));
							attrDef.setValue(attr.getText());
							// An attribute without a name fails validate and is logged and skipped
							// before it reaches the set, whose hash uses the name.
							try {
								attrDef.validate();
								room.addAttribute(attrDef);
							} catch(Exception ex) {
								logger.error("Attribute failed. Error message [" + ex.getMessage() + "]");
							}
						}
					}
					
					Element mods = node.element("modules");
					if(mods != null) {
						Iterator j = mods.elements("module").iterator();
						while(j.hasNext()) {
							Element mod = (Element)j.next();							
							ModuleDef moduleDef = new ModuleDef();
							// Only source and attributes children are read here, so an id child is
							// ignored and room modules keep a null id.
							Iterator k = mod.elements().iterator();
							Element childNode;							
							while(k.hasNext()) {
								childNode = (Element)k.next();
								if("source".equals(childNode.getName())) {
									moduleDef.setSource(childNode.getText().trim());
									moduleDef.setType(childNode.attributeValue("type"));
								}								
								else if("attributes".equals(childNode.getName())) {
									Iterator attrItr = childNode.elements("attribute").iterator();
									while(attrItr.hasNext()) {
										Element attrElement = (Element)attrItr.next();
										moduleDef.addAttribute(attrElement.attributeValue("name"), attrElement.getText());
									}																				
								}
							}
							// An invalid module is logged with its source and the room id and then
							// skipped; the room itself is still added.
							try {
								moduleDef.validate();
								room.addModule(moduleDef);
							} catch (Exception ex) {
								logger.error("Could not attach module with source [" + moduleDef.getSource() + "] to room definition with ID [" + room.getRoomID() + "].  Error Message [" + ex.getMessage() + "].");
							}
						}
					}					
					// Each room is added only after its attributes and modules are read, in
					// document order.
					rooms.add(room);
				}
			}

			// === Find <security> root ===
			e = root.element("security");			
			if(e != null) {
				Element recipients = e.element("connect_refusal_recipients");
				if(recipients != null) {								
					Iterator i = recipients.elements("recipient").iterator();					
					while(i.hasNext()) {				
						Element recipient = (Element)i.next();
						// Recipient text is stored untrimmed, and repeated recipients collapse in
						// the set.
						security.addConnectRefusalRecipient(recipient.getText());
					}	
				}
				Element remoteClientRules = e.element("remote-client-rules");
				if(remoteClientRules != null) {								
					Iterator i = remoteClientRules.elements("rule").iterator();					
					while(i.hasNext()) {
						// Each rule element yields a ClientRuleDef even if it has no children,
						// leaving the action null and the roles empty.
						ClientRuleDef ruleDef = new ClientRuleDef();
						Element rule = (Element)i.next();				
						Iterator j = rule.elements().iterator();			
						while(j.hasNext()) {
							Element n = (Element)j.next();
							if("action".equals(n.getName()))
								ruleDef.setAction(n.getText());
							else if("roles".equals(n.getName())) {
								// The roles text is split on commas and each piece trimmed. For
								// example, "admin, moderator" gives admin and moderator, and
								// "a,,b" also adds an empty role between them.
								if(n.getText() != null && n.getText().length() != 0) {
									String[] roles = n.getText().split(",");
									for(int k = 0; k < roles.length; k++) {
										ruleDef.addRole(roles[k].trim());
									}
								}
							}
						}
						security.addRemoteClientRule(ruleDef);
					}
				}				
			}
			
			// === Find <cluster> root ===
			e = root.element("cluster");
			if(e != null) {				
				Element affinity = e.element("affinity");
				if(affinity != null) {					
					Element address = affinity.element("address");
					if(address != null) {
						// Affinity values are trimmed; an absent element leaves that field null.
						cluster.setAffinityAddress(address.getText().trim());
					}
					Element duration = affinity.element("duration");
					if(duration != null) {
						cluster.setAffinityDuration(duration.getText().trim());
					}
				}
				Element gateway = e.element("gateway");
				if(gateway != null) {
					// The gateway endpoint keeps null for a missing ip or port, and its text is
					// not trimmed, unlike the affinity values.
					Endpoint ep = new Endpoint();				
					Element ip = gateway.element("ip");
					if(ip != null)
						ep.setIp(ip.getText());
					Element port = gateway.element("port");
					if(port != null)
						ep.setPort(port.getText());
					cluster.setGateway(ep);
				}
				Element nodes = e.element("nodes");
				if(nodes != null) {	
					// Retry settings are kept as untrimmed text, and each stays null if its
					// element is absent.
					Element retryInterval = nodes.element("retry-interval");
					if(retryInterval != null) {
						cluster.setRetryInterval(retryInterval.getText());
					}
					Element retryDuration = nodes.element("retry-duration");
					if(retryDuration != null) {
						cluster.setRetryDuration(retryDuration.getText());
					}
					Iterator nodeList = nodes.elements("node").iterator();					
					while(nodeList.hasNext()) {
						Element node = (Element)nodeList.next();
						// Nodes are added in document order; a node without ip or port keeps null
						// in that field.
						Endpoint ep = new Endpoint();
						Element ip = node.element("ip");
						if(ip != null)
							ep.setIp(ip.getText());
						Element port = node.element("port");
						if(port != null)
							ep.setPort(port.getText());
						cluster.addNode(ep);
					}
				}								
			}
			
		} catch(Exception ex) {
			// Every parsing exception ends here, so callers of the constructor see only
			// UnionException, with the cause attached.
			logger.fatal("Could not create Server Config.", ex);
			throw new UnionException(ex);
		}
	} 

	/**
	 * Adds an attribute to this configuration.
	 */
	public void addAttribute(AttributeDef attribute) {
		// Relies on AttributeDef equality, which compares names only, so a duplicate name leaves
		// the existing definition in place.
		attributes.add(attribute);
	}	
	
	/**
	 * The set of attributes defined in the server configuration.
	 */
	public Set getAttributes() {
		// Returns the live set, so changes a caller makes affect this configuration.
		return attributes;
	}	
	
	/**
	 * 
	 * @return The client timeout.
	 */
	public int getClientTimeout() {
		return clientTimeout;
	}

	/**
	 * 
	 * @param timeout The client timeout.
	 */
	public void setClientTimeout(int timeout) {
		this.clientTimeout = timeout;
	}		
	
	/**
	 * 
	 * @return The allowed client activity timeout.
	 */
	public int getClientActivityTimeout() {
		return clientActivityTimeout;
	}

	/**
	 * 
	 * @param timeout The allowed client activity timeout.
	 */
	public void setClientActivityTimeout(int timeout) {
		this.clientActivityTimeout = timeout;
	}		
	
	/**
	 * 
	 * @return The allowed session timeout.
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * 
	 * @param timeout The allowed session timeout.
	 */
	public void setSessionTimeout(int timeout) {
		this.sessionTimeout = timeout;
	}	
	
	/**
	 * @return The security settings for the server.
	 */
	public SecurityDef getSecurity() {
		return security;
	}
	
	/**
	 * @return The persistence settings for the server.
	 */
	public DataSourceDefList getPersistence() {
		return persistence;
	}

	/**
	 * @return The clustering configuration.
	 */
	public ClusterDef getCluster() {
		return cluster;
	}
	
	/**
	 * 
	 * @return List The gateways defined in this configuration.
	 */
	public List getGateways() {
		return gateways;
	}

	/**
	 * Set the list of gateways to the supplied <code>List</code>.
	 * @param gateways List of {@link GatewayDef} objects.
	 */
	public void setGateways(List gateways) {
		// Replaces the list, so later addGateway calls write into the list supplied here.
		this.gateways = gateways;
	}

	/**
	 * Adds a {@link GatewayDef} to this server configuration.
	 */
	public void addGateway(GatewayDef gw) {
		gateways.add(gw);
	}

	/**
	 * Gets a <code>List</code> of the modules declared in this configuration.
	 * @return List The modules defined in this configuration.
	 */
	public List getModules() {
		return modules;
	}

	/**
	 * Set the list of modules to the supplied <code>List</code>.
	 * @param modules List of {@link ModuleDef} objects.
	 */
	public void setModules(List modules) {
		// Replaces the list, so later addModule calls write into the list supplied here.
		this.modules = modules;
	}

	/**
	 * Adds a {@link ModuleDef} to this server configuration.
	 */
	public void addModule(ModuleDef module) {
		modules.add(module);
	}

	/**
	 * Rooms in document order; the list itself is returned, not a copy.
	 */
	public List getRooms() {
		return rooms;
	}

	public String getUnionHome() {
		return unionHome;
	}
	
	/**
	 * Returns the untrimmed text of the first child with this tag, or null when there is no such
	 * child.
	 */
	private String getElementText(Element element, String tag) {
		Element e = element.element(tag);
		if(e != null)
			return e.getText();
		return null;
	}
}
