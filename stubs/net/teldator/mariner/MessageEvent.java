// Small stand-in replacement of the unavailable admin client library (net.teldator.mariner),
// written from its callers (core/admin/AdminCommandClient) only.
package net.teldator.mariner;

import net.teldator.union.core.upc.UPCMessage;

/** Event passed to message listeners: carries one UPC message received from the server. */
public class MessageEvent extends MarinerEvent
{
	private final UPCMessage message;

	MessageEvent(UPCMessage message)
	{
		this.message = message;
	}

	public UPCMessage getUPCMessage()
	{
		return message;
	}
}
