/*
 * Holds one datasource's settings as ServerConfig reads them: an id, the implementing class name,
 * whether accounts are enabled, the dataset and server attribute names, the room and account
 * scopes it covers, and free name/value attributes. The name sets drop repeats, while the room and
 * account scope lists keep order and repeats. Getters return the live collections.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.persistence.union.HibernateDatasource;

public class DataSourceDef {
	private String id;
	private String className;
	/**
	 * Stays false unless ServerConfig finds an accounts child element.
	 */
	private boolean accountsEnabled;
	
	private Set datasets;
	private Set serverAttributes;
	private List roomAttributes;
	private List accountAttributes;
	private Map attributes;
	
	public DataSourceDef() {
		datasets = new HashSet();
		serverAttributes = new HashSet();
		roomAttributes = new ArrayList();
		accountAttributes = new ArrayList();
		attributes = new HashMap();
	}

	public String getId() {
		return id;
	}

	/**
	 * An id of "union" also sets className to the Hibernate datasource class, so a setClassName
	 * call made afterwards overrides it and one made before is overwritten.
	 */
	public void setId(String id) {
		this.id = id;
		if("union".equals(this.id))
			className = HibernateDatasource.class.getName();
	}
	
	public boolean getAccountsEnabled() {
		return accountsEnabled;
	}
	
	public void setAccountsEnabled(boolean accountsEnabled) {
		this.accountsEnabled = accountsEnabled;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public Map getAttributes() {
		return attributes;
	}

	public void addDataset(String dataset) {
		this.datasets.add(dataset);
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void addServerAttribute(String serverAttribute) {
		this.serverAttributes.add(serverAttribute);
	}
	
	public Set getDatasets() {
		return datasets;
	}

	public Set getServerAttributes() {
		return serverAttributes;
	}

	public void addRoomAttribute(RoomScopeDef roomAttribute) {
		roomAttributes.add(roomAttribute);
	}
	
	public List getRoomAttributes() {
		return roomAttributes;
	}

	public void addAccountAttribute(AccountScopeDef accountAttribute) {
		accountAttributes.add(accountAttribute);		
	}
	
	public List getAccountAttributes() {
		return accountAttributes;
	}	

}
