/*
 * Holds local clients in a HashSet guarded by a read/write lock. Additions and removals take the
 * write lock. Broadcasts and membership checks take the read lock, so several can run together but
 * never alongside a change. The broadcasts call sendFiltered while holding the read lock. Any
 * change to this set made from inside sendFiltered on the same thread would wait forever, since a
 * read lock cannot be upgraded to the write lock.
 */
package net.teldator.union.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.filter.Filter;

/**
 * A set of local clients guarded by a read/write lock.
 */
public class ClientSet {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Public and also returned by getClients, so callers can reach the set without the lock;
	 * getLock exposes the lock for callers that iterate it.
	 */
	public Set clients = new HashSet();

	public void addClient(LocalClient client) {
		lock.writeLock().lock();
		try {
			clients.add(client);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void removeClient(LocalClient client) {
		lock.writeLock().lock();
		try {
			clients.remove(client);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void sendToAll(UPCMessage message, Filter filter) {
		lock.readLock().lock();
		try {
			Iterator it = clients.iterator();
			while (it.hasNext()) {
				((LocalClient) it.next()).sendFiltered(message, filter);
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	public void sendToAllExcept(LocalClient excluded, UPCMessage message, Filter filter) {
		lock.readLock().lock();
		try {
			Iterator it = clients.iterator();
			while (it.hasNext()) {
				LocalClient client = (LocalClient) it.next();
				// excluded is dereferenced, so it must not be null; clients equal to it are
				// skipped.
				if (!excluded.equals(client)) {
					client.sendFiltered(message, filter);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Read without taking the lock, unlike containsClient.
	 */
	public int getClientCount() {
		return clients.size();
	}

	public boolean isEmpty() {
		return clients.isEmpty();
	}

	public boolean containsClient(LocalClient client) {
		lock.readLock().lock();
		try {
			return clients.contains(client);
		} finally {
			lock.readLock().unlock();
		}
	}

	public Set getClients() {
		return clients;
	}

	public ReentrantReadWriteLock getLock() {
		return lock;
	}
}
