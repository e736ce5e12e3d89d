/*
 * Pairs a string key with a remote event and serializes them as the key in UTF form followed by
 * the event object, read back in the same order.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemoteEventRecord implements Externalizable 
{
	private String 			key;
	private RemoteEvent 	event;
	
	/**
	 * Public no-argument constructor needed to rebuild the record through readExternal.
	 */
	public RemoteEventRecord()
	{
		
	}
	
	public RemoteEventRecord(String key, RemoteEvent event)
	{
		this.key 	= key;
		this.event 	= event;
	}
	
	public String getKey() 
	{
		return key;
	}
	
	public RemoteEvent getEvent() 
	{
		return event;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		key 	= in.readUTF();
		event 	= (RemoteEvent)in.readObject();

	}

	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// The key must not be null, since writeUTF rejects null strings.
		out.writeUTF(key);
		out.writeObject(event);		
	}
}
