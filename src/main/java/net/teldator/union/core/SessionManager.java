/*
 * Maps session IDs to local clients behind a read/write lock. The map and lock are created in
 * onInit, so add, remove and lookup work only after initialization. onShutdown empties the map,
 * and runDiagnostic writes the session count and one line per session.
 */
package net.teldator.union.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.teldator.union.core.context.InitContext;
import net.teldator.union.diagnostic.DiagnosticWriter;

/**
 * <p>Keeps track of client sessions by session ID.</p>
 */
public class SessionManager extends BaseComponent {
	
	private Map sessions;
	private ReentrantReadWriteLock lock;
	
	public void addSession(String sessionId, LocalClient session) {
		lock.writeLock().lock();
		try {
			sessions.put(sessionId, session);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public void removeSession(String sessionId) {
		lock.writeLock().lock();
		try {
			sessions.remove(sessionId);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	public LocalClient getSession(String sessionId) {
		lock.readLock().lock();
		try {
			return (LocalClient) sessions.get(sessionId);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean onInit(InitContext ctx) {
		
		sessions = new HashMap();
		// false requests a non-fair lock.
		lock = new ReentrantReadWriteLock(false);
		
		return true;
	}

	public void onStart() {}

	public void onShutdown() {
		
		sessions.clear();
	}

	public void runDiagnostic(DiagnosticWriter diagnosticWriter) {
		diagnosticWriter.writeObjectStart(SessionManager.class.getSimpleName());
		// The size is read before the read lock is taken, so it can differ from the entries
		// written below if sessions change in between.
		diagnosticWriter.write("Number of Sessions", sessions.size());
		lock.readLock().lock();
		try {
			Iterator keys = sessions.keySet().iterator();
			while (keys.hasNext()) {
				String sessionID = (String) keys.next();
				// Each entry is labelled with its client's ID and valued with the session ID.
				diagnosticWriter.write("Session for Client " + ((LocalClient)sessions.get(sessionID)).getClientID(), sessionID);
			}
		} finally {
			lock.readLock().unlock();
		}
		diagnosticWriter.writeObjectEnd(SessionManager.class.getSimpleName());
	}

}
