package net.teldator.union.core.processing;

import net.teldator.union.api.Client;
import net.teldator.union.api.UPCProcessingRecord;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.upc.UPCMessage;

/**
 * A container for UPC messages to process and related book keeping
 * information.
 */
public class ProcessingRecord implements UPCProcessingRecord
{
	/**
	 * The queue time starts when the record is constructed, not when it is handed to a worker.
	 */
	private long queuedAt = System.currentTimeMillis();
	private LocalClient client;
	private UPCMessage upc;
	/**
	 * Both timestamps stay 0 until their setters run. Durations read earlier come out negative or
	 * equal to the raw timestamp.
	 */
	private long processStartedAt;
	private long processFinishedAt;

	/**
	 * Constructs a {@code ProcessingRecord} for the specified client
	 * and UPC message.
	 * @param client The {@code LocalClient} associated with the UPC message. 
	 * @param upc The {@code UPCMessage} to process.
	 */
	public ProcessingRecord(LocalClient client, UPCMessage upc) {
		this.client = client;
		this.upc = upc;
	}

	/**
	 * Returns the {@code LocalClient} that sent the message.
	 * @return The {@code LocalClient} that sent the message.
	 */
	public LocalClient getLocalClient()
	{
		return client;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public UPCMessage getUPC()
	{
		return upc;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getQueuedAt() 
	{
		return queuedAt;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getProcessStartedAt() 
	{
		return processStartedAt;
	}
	
	public void setProcessStartedAt(long value)
	{
		processStartedAt = value;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getProcessFinishedAt() 
	{
		return processFinishedAt;
	}
	
	public void setProcessFinishedAt(long value)
	{
		processFinishedAt = value; 
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getQueuedDuration()
	{
		// Example: queued at 1000, started at 1040, finished at 1100 gives a queued duration of
		// 40, a process duration of 60 and a total duration of 100. The total always equals queued
		// plus process.
		return processStartedAt - queuedAt;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getProcessDuration()
	{
		return processFinishedAt - processStartedAt;
	}

	/**
	 * See {@link net.teldator.union.api.UPCProcessingRecord}.
	 */
	@Override
	public long getTotalDuration() 
	{
		return processFinishedAt - queuedAt;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	// Public API
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public Client getClient() 
	{ 
		// This returns the same object as getLocalClient(), typed as the public Client interface.
		return getLocalClient(); 
	}
	
	
}
