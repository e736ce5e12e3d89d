/*
 * Names the wire protocols a client connection may use, and looks one up by its exact constant
 * name.
 */
package net.teldator.union.core.connection.protocol;

public enum ClientProtocol {
	UNKNOWN,
	XML,
	HTTPPOST,
	HTTPGET,
	WSDRAFT76,
	WSDRAFT76NONCE,
	HYBI07,
	HYBI11;

	public static ClientProtocol[] getAll()
	{
		return ClientProtocol.class.getEnumConstants();
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
	 */
	public static ClientProtocol parse(String protocol)
	{
		return Enum.valueOf(ClientProtocol.class, protocol);
	}
}
