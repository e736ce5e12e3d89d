package net.teldator.union.core.event;

import java.util.Map;

/**
 * This event holds extra information about security events for the server.
 * The primary use for this class is to allow banning and firewall rules 
 * to be set by external objects in a listener format.  Most modules will
 * not have any dealings with this event what-so-ever but it is here when
 * they need it to encapsulate any additional information.
 */
public class SecurityEvent extends BaseEvent
{
	public static final String ADDRESS_BANNED       = "ADDRESS_BANNED";
	public static final String ADDRESS_UNBANNED     = "ADDRESS_UNBANNED";
	public static final String BANNED_ADDRESS_CONNECTION = "BANNED_ADDRESS_CONNECTION";
	
	public static final String PROP_BANNEDDETAILS = "BANNEDDETAILS";
	
	private String address;
	
	public SecurityEvent(String i_address) {
		this(i_address, null);
	}
	
	public SecurityEvent(String i_address, Map i_properties) {
		super(i_properties);
		address = i_address;
	}
	
	public String getAddress() {
		return address;
	}

}
