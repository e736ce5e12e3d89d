package net.teldator.union.core.messaging;

import java.util.LinkedList;

import net.teldator.union.core.Kernel;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public class MessageWorker implements Runnable {

	private static Logger log = Logger.getLogger(MessageWorker.class);
	/**
	 * Resolved once when the class loads, so the Kernel's server and its dispatcher must already
	 * exist before the first MessageWorker is touched.
	 */
	private static MessageDispatcher dispatcher = Kernel.getInstance().getServer().getMessageDispatcher();

	private String name;
	private Thread thread;
	private LinkedList queue;

	String processingClient;

	public MessageWorker(String name) {
		this.name = name;
		thread = new Thread(this, "MessageWorker" + name);
		queue = new LinkedList();
	}

	public void enqueue(ClientRequest message) {
		synchronized(queue) {
			queue.add(message);
		}
	} // end method enqueue

	public void start() {
		thread.start();
	} // end method start

	/**
	 * Loops until stop() clears the thread field, so a stop only takes effect after the client
	 * being drained is finished.
	 */
	public void run() {
		int loopCount = 0;
		while(thread != null) {
			try {
				// Get next client to process
				ClientRequest clientRequest = dispatcher.nextRequest(this);

				// Process messages for this worker until client is depleted
				if(clientRequest != null) {
					// The first request for the client is dispatched before any queued requests
					// for it are drained. A request that fails is logged here, so the client is
					// still released below.
					try {
						dispatcher.dispatch(clientRequest);
					} catch(Exception ex) {
						log.warn("Uncaught Exception processing message.", ex);
					}
					boolean done = false;
					processingClient = clientRequest.getClient().getClientID();
					while(!done) {
						// process depleted queue.
						ClientRequest queuedRequest;
						synchronized(queue) {
							queuedRequest = (ClientRequest)queue.poll();
						}
						while (queuedRequest != null) {
							try {
								dispatcher.dispatch(queuedRequest);
							} catch(Exception ex) {
								log.warn("Uncaught Exception processing message.", ex);
							}
							synchronized(queue) {
								queuedRequest = (ClientRequest)queue.poll();
							}
						}

						// Only release the client once no further request was queued
						// while the queue was being drained.
						synchronized(dispatcher) {
							if(queue.isEmpty()) { 
								done = true;
								dispatcher.releaseClient(processingClient);
							} // end if
						} // end synchronized
					}
				}
			} catch(Exception ex) {
				log.warn("Uncaught Exception processing message.", ex);
			}
			// Cleared after every pass, including one that ended in an exception.
			processingClient = null;
		} // end while
	} // end method run

	public void stop() {
		Thread oldThread = thread;
		thread = null;
		oldThread.interrupt();
	} // end method stop

	public String getName() {
		return name;
	} // end method getName
	
	public void writeDiagnostics(DiagnosticWriter writer) {
		writer.writeObjectStart("MessageWorker" + name);
		writer.write("Message Queue Size", queue.size());
		if(processingClient != null) {
			writer.write("Processing Client", processingClient);
		} // end if
		writer.writeObjectEnd("MessageWorker" + name);
	}
} // end class MessageWorker
