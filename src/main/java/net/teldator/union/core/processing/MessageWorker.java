package net.teldator.union.core.processing;

import java.util.LinkedList;

import net.teldator.union.core.Union;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

/**
 * A worker thread which obtains messages from the Union server's message queue
 * and processes them.
 */
public class MessageWorker implements Runnable
{
	private static Logger log = Logger.getLogger(MessageWorker.class);
	/**
	 * This runs when the class is loaded, so the Union server must already exist before the first
	 * MessageWorker is created.
	 */
	private static UPCRequestProcessor dispatcher = Union.getInstance().getServer().getMessageManager();

	private String name;
	private Thread thread;
	private LinkedList queue;
	private String processingClient;
	private long workStartedAt = -1;

	/** 
	 * Constructs a MessageWorker instance. Does not start a new thread.
	 * @param name An identifier for the thread.
	 */
	public MessageWorker(String name) 
	{
		this.name = name;
		this.thread = new Thread(this, "MessageWorker" + name);
		this.queue = new LinkedList();
	}

	/**
	 * Adds a new {@code ProcessingRecord} to the end of
	 * this worker's client-specific message queue.
	 * @param record The {@code ProcessingRecord} to enqueue.
	 */
	public void enqueue(ProcessingRecord record) 
	{
		synchronized (queue)
		{
			queue.add(record);
		}
	}

	/**
	 * Starts this worker's thread.
	 */
	public void start() 
	{
		thread.start();
	}

	/**
	 * The main worker loop. Waits for messages and processes them as 
	 * they arrive. This method should not be called directly by application 
	 * code. 
	 */
	@Override
	public void run() 
	{
		ProcessingRecord next; // The next ProcessingRecord.
		boolean finished;      // Tracks state of client's message queue.

		while (thread != null) 
		{
			try 
			{
				// -1 marks the worker as idle, so diagnostics report "Queued for work." while it
				// waits for the next record.
				workStartedAt = -1;
				next = dispatcher.nextForWorker(this);

				if (next != null) 
				{
					// Process the client's oldest message. A message that fails is logged here, so
					// the client is still released below.
					try
					{
						dispatcher.processMessage(next);
					}
					catch (Exception e)
					{
						log.warn("Uncaught Exception processing message.", e);
					}

					// Prepare to process client's remaining messages.
					finished = false;
					// The client ID is kept so the client can be released once its queue is empty,
					// and so diagnostics can show it.
					processingClient = next.getLocalClient().getClientID();

					// Keep checking for that client's messages until its
					// queue is found empty.
					while (!finished) 
					{	
						workStartedAt = System.currentTimeMillis();
						// Process client-specific messages until an empty
						// queue is encountered.
						synchronized (queue)
						{
							// The queue is polled under its own lock because enqueue() adds to it
							// from other threads.
							next = (ProcessingRecord) queue.poll();
						}
						while (next != null) 
						{
							try
							{
								dispatcher.processMessage(next);
							}
							catch (Exception e)
							{
								log.warn("Uncaught Exception processing message.", e);
							}

							synchronized (queue) 
							{
								next = (ProcessingRecord) queue.poll();
							}
						}

						// Once the queue is drained, release the client
						// unless new messages arrived in the meantime.
						synchronized (dispatcher) 
						{
							// The emptiness check and removeClient() happen under the dispatcher
							// lock, so they form one step for any code that also locks the
							// dispatcher.
							if (queue.isEmpty()) 
							{
								finished = true;
								dispatcher.removeClient(processingClient);
							}
						}
					}
				}
			}
			catch (Exception e) 
			{
				// Catching here keeps the worker thread alive, so one failing message does not
				// stop later processing.
				log.warn("Uncaught Exception processing message.", e);
			}
			processingClient = null;
		}
	}

	/**
	 * Stops the MessageWorker's thread.
	 */
	public void stop() 
	{
		Thread t = thread;
		// The loop exits once it rechecks this field after the interrupt.
		thread = null;
		t.interrupt();
	}

	/**
	 * The MessageWorker's name.
	 * @return This MessageWorker's name.
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Writes a snapshot of this worker's state to the supplied
	 * diagnostic writer.
	 * @param writer A {@code DiagnosticWriter}.
	 */
	public void writeDiagnostics(DiagnosticWriter writer)
	{
		writer.writeObjectStart("MessageWorker" + name);
		writer.write("Message Queue Size", queue.size());
		if (processingClient != null) 
			writer.write("Processing Client", processingClient);
		
		if (workStartedAt == -1) 
			writer.write("Queued for work.");
		else {
			// Example: a start of 1000 and a current time of 1250 report 250 ms.
			long elapsed = System.currentTimeMillis() - workStartedAt;
			writer.write("Work Start", workStartedAt);
			writer.write("Working for (ms)", elapsed);
		}
		writer.writeObjectEnd("MessageWorker" + name);

	}
}
