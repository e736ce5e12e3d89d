/*
 * Bundles a remote event with its event name and a target ID for Java object streams, writing and
 * reading the fields in one fixed order: name, target ID, then the event.
 */
package net.teldator.union.core.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemoteEventEnvelope implements Externalizable 
{
	private RemoteEvent event;
	private String 		targetId;
	private String 		eventName;

	/**
	 * Externalizable requires this public no-argument constructor; readExternal then fills the
	 * fields.
	 */
	public RemoteEventEnvelope()
	{
		
	}
	
	public RemoteEventEnvelope(String eventName, String id, RemoteEvent event)
	{
		this.eventName 	= eventName;
        targetId 		= id;
		this.event 		= event;
	}
	
	public String getEventName() 
	{
		return eventName;
	}
	
	public String getTargetId() 
	{
		return targetId;
	}
	
	public RemoteEvent getEvent()
	{
		return event;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		eventName 	= in.readUTF();
		targetId 	= in.readUTF();
		event 		=(RemoteEvent)in.readObject();
		
	}

	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// writeUTF throws on null, so eventName and targetId must both be set before writing.
		out.writeUTF(eventName);
		out.writeUTF(targetId);
		out.writeObject(event);
	}
}
