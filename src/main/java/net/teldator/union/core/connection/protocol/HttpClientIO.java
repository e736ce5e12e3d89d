/*
 * Carries UPC traffic for a client that talks over repeated HTTP POST requests instead of a held
 * socket. Outgoing messages pile up under a lock in one of two lists. A poll request ("c" mode)
 * parks its IoSession here, and flush answers it with every queued message in one HTTP response.
 * The lists are then swapped, so the sent batch stays available to a poll that repeats the same
 * rid. Incoming "s" and "d" requests carry UPC text that is split on </U> and passed to the
 * LocalClient. Flush can defer a write by scheduling this object with OutboundNotifier;
 * onFlushTimeout clears that mark and flushes again.
 */
package net.teldator.union.core.connection.protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.context.ClientContext;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCParser;
import net.teldator.union.core.upc.UpcException;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class HttpClientIO extends BaseComponent implements
		ClientConnection {
	private static Logger logger = Logger
			.getLogger(net.teldator.union.core.connection.protocol.HttpClientIO.class);
	private LocalClient client;
	/**
	 * activeQueue (1 or 2) picks the list that receives new messages; the other keeps the batch
	 * last written, so a repeated poll can get it again.
	 */
	private List primaryQueue;
	private List secondaryQueue;
	private int activeQueue = 1;
	/**
	 * Guards the queues, session and flush state; flush takes the lock again while its callers
	 * already hold it, which a reentrant lock allows.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private IoSession session;
	private StringBuilder body = new StringBuilder(128);
	private StringBuilder response = new StringBuilder(256);
	private long lastFlushTime = 0;
	private int lastRid = -1;
	private int lastSeq = -1;
	private String allowOrigin = null;
	private Set allowedOrigins = null;
	/**
	 * Empty 200 reply for each send request; only "d" mode builds it, so a send that arrives
	 * before the first "d" request finds it null.
	 */
	private byte [] headerBytes;
	private boolean flushScheduled = false;
	private static long flushDelay = 600; 

	public HttpClientIO(Set allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}

	@Override
	public LocalClient getClient() {
		return client;
	}

	@Override
	public void handleMessage(UPCMessage message) {
		lock.lock();
		try {
			List activeQueue = getActiveQueue();		
			activeQueue.add(message);
			flush(activeQueue);
		}
		finally {
			lock.unlock();
		}
	}

	private List getActiveQueue() {
		return activeQueue == 1 ? primaryQueue : secondaryQueue;
	}

	private List getInactiveQueue() {
		return activeQueue == 1 ? secondaryQueue : primaryQueue;
	}
	
	/**
	 * A rid equal to the last one gets the inactive list, which is the batch last written, sent
	 * again. A new rid flushes the waiting messages; if none are waiting, the session stays parked
	 * until a message or a timer arrives.
	 */
	public void attach(IoSession session, int rid) {	
		lock.lock();
		try {
			this.session = session;
			if (lastRid == rid) {
				writeResponse(getInactiveQueue());
			}
			else {
				flush(getActiveQueue());
			}
			lastRid = rid;
		}
		finally {
			lock.unlock();
		}
	}

	public void onFlushTimeout() {
		lock.lock();
		try {
			flushScheduled = false;
			flush(getActiveQueue());
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Does nothing while a timer is pending. If less than flushDelay ms has passed since
	 * lastFlushTime, it schedules a callback for the rest of the interval, e.g. 200 ms elapsed
	 * gives 600 - 1 - 200 = 399 ms. Otherwise it writes only if messages wait and a poll is
	 * parked, then swaps lists.
	 */
	private void flush(List queue) {
		lock.lock();
		try {
			if (!flushScheduled) {
				long elapsedTime = System.currentTimeMillis() - lastFlushTime;
				if (elapsedTime < flushDelay) {
					flushScheduled = true;
					lastFlushTime = lastFlushTime - 30;
					OutboundNotifier.getInstance().schedule(flushDelay - 1 - elapsedTime, this);
				} else if (!queue.isEmpty() && session != null) {
					writeResponse(queue);
					swapQueues();
				}
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Empties the list that becomes active, dropping the batch from two flushes back; the list
	 * just written stays as the inactive copy.
	 */
	private void swapQueues() {		
		if (activeQueue == 1) {
			activeQueue = 2;
			secondaryQueue.clear();
		}
		else {
			activeQueue = 1;
			primaryQueue.clear();
		}
	}

	/**
	 * "c" is a poll, "s" a send and "d" the first request; rid must be a decimal string, or
	 * parseInt throws.
	 */
	public void handleRequest(LocalClient client, IoSession session, Map params) {																							
		if ("c".equals(params.get("mode"))) {
			attach(session, Integer.parseInt((String)params.get("rid")));
		} else if ("s".equals(params.get("mode"))) {
			int seq = Integer.parseInt((String)params.get("rid"));
			// The send is acknowledged and closed before its data is processed, so its reply never
			// carries messages.
			session.write(headerBytes);
			session.closeOnFlush();
			// A send whose seq is not above lastSeq, e.g. 5 after 5, is acknowledged but its data
			// is dropped.
			if (seq > lastSeq) {
				List msgs = splitMessages((String) params.get("data"));
				for (Iterator it = msgs.iterator(); it.hasNext();) {
					try {
						client.receiveMessage(UPCParser.parse((String) it.next()));
					} catch (UpcException e) {
						logger.error("Message received from client ["+client.getClientID()+"] is invalid UPC.", e);
					}
				}
				lastSeq = seq;
			} 
		} else if ("d".equals(params.get("mode"))) {
			HttpSessionState httpSessionState = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);
			// The CORS origin chosen here is reused by every later response: "*" if the set allows
			// it, the request's own origin if it is listed, else empty.
			if (allowedOrigins.contains("*")) {
				allowOrigin = "*";
			}
			else if (allowedOrigins.contains(httpSessionState.origin))
				allowOrigin = httpSessionState.origin;
			else
				allowOrigin = "";
			headerBytes = ("HTTP/1.1 200 OK\r\nCache-Control: no-cache\r\nAccess-Control-Allow-Origin: "+allowOrigin+"\r\n"+
					"Connection: Keep-Alive\r\nContent-Length: 0\r\nContent-Type: text/plain\r\n\r\n").getBytes();
			attach(session, 0);
			List msgs = splitMessages((String) params.get("data"));
			for (Iterator it = msgs.iterator(); it.hasNext();) {
				try {
					client.receiveMessage(UPCParser.parse((String) it.next()));
				} catch (UpcException e) {
					logger.error("Message received from client ["+client.getClientID()+"] is invalid UPC.", e);
				}
			}
		}
	}

	/**
	 * One HTTP response carries every message in the list, concatenated. The session is closed
	 * after flushing and dropped even when the write fails, so each poll is answered once; the
	 * list itself is left for swapQueues.
	 */
	private void writeResponse(List queue) {
		for (Iterator it = queue.iterator(); it.hasNext();) {
			UPCMessage msg = (UPCMessage)it.next();
			body.append(msg.toString());
		}		
		response.append(
			"HTTP/1.1 200 OK\r\n" +
			"Cache-Control: no-cache\r\n" +
			"Access-Control-Allow-Origin: "+allowOrigin+"\r\n" +
			"Connection: Keep-Alive\r\n");
		try {
			// Content-Length is counted in the file.encoding charset, or in the default charset if
			// that name is unsupported.
			response.append("Content-Length: "+body.toString().getBytes(System.getProperty("file.encoding")).length+"\r\n");
		} catch (UnsupportedEncodingException e) {
			response.append("Content-Length: "+body.toString().getBytes().length+"\r\n");
		}
		response.append("Content-Type: text/plain\r\n\r\n");
		response.append(body);
		try {
			session.write(response.toString().getBytes());			
			session.closeOnFlush();
		} catch (Exception e) {
			// Not logged when no session is attached.
			if (session != null) {
				logger.error("Exception when trying to write messages to session.", e);
			}
		} finally {
			body.delete(0, body.length());
			response.delete(0, response.length());
		}
		session = null;
	}
	
	/**
	 * Cuts after each </U> and keeps the tag, so "<U>a</U><U>b</U>x" gives "<U>a</U>" and
	 * "<U>b</U>" and drops the unterminated trailing text; null or blank input gives an empty
	 * list.
	 */
	private List splitMessages(String buf) {
		List msgs = new ArrayList();
		if (buf == null || buf.trim().length() == 0)
			return msgs;
		int startPos = 0;
		int endPos = buf.indexOf("</U>");
		while (endPos != -1) {
			msgs.add(buf.substring(startPos, endPos + 4));
			startPos = endPos + 4;
			endPos = buf.indexOf("</U>", startPos);
		}
		return msgs;
	}

	@Override
	public void disconnect() {
		lock.lock();
		try {
			if (session != null)
				writeResponse(getActiveQueue());
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public String getClientId() {
		return "XML/HTTP";
	}
	
	public boolean initClient(ClientContext clientContext) {
		client = clientContext.getClient();
		primaryQueue = new ArrayList();
		secondaryQueue = new ArrayList();
		return true;
	}

	@Override
	public void onStart() {}

	@Override
	public void onShutdown() {
		client = null;
		primaryQueue.clear();
		secondaryQueue.clear();
	}

	@Override
	public void runDiagnostic(DiagnosticWriter writer) {
		writer.writeObjectStart("HttpClientIO");
		writer.write("Class", getClass().getName());
		
		try {
			if (session != null) {
				writer.write("Messages Read", session.getReadMessages());
				writer.write("Bytes Read", session.getReadBytes());
				writer.write("Messages Written", session.getWrittenMessages());
				writer.write("Bytes Written", session.getWrittenBytes());
				writer.write("Scheduled Write Messages", session.getScheduledWriteMessages());
				writer.write("Scheduled Write Bytes", session.getScheduledWriteBytes());
				writer.write("Is Closing", session.isClosing());
				
			} else
				writer.write("IOSession is null.");
		} catch (NullPointerException npe) {
			writer.write("IOSession set to null during diagnostic.");
		}
			
		writer.writeObjectEnd("HttpClientIO");
	}

	@Override
	public boolean onInit(InitContext initContext) {
		return initClient((ClientContext) initContext);
	}
}
