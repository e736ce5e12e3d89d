/*
 * Orders ProcessingRecords by how long each waited between being queued and starting processing,
 * so an ascending sort puts the shortest wait first.
 */
package net.teldator.union.core.processing;

import java.util.Comparator;

class QueuedDurationComparator implements Comparator<Object> {

	final UPCRequestProcessor dispatcher;

	QueuedDurationComparator(UPCRequestProcessor dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Compares rather than subtracts, because the long difference may not fit the int result; a 5
	 * ms wait against a 12 ms wait returns -1.
	 */
	public int compareByQueuedDuration(ProcessingRecord r1, ProcessingRecord r2) {
		if (r1.getQueuedDuration() > r2.getQueuedDuration()) {
			return 1;
		} else if (r1.getQueuedDuration() < r2.getQueuedDuration()) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Any argument that is not a ProcessingRecord makes the cast throw ClassCastException.
		return compareByQueuedDuration(
			(ProcessingRecord) obj1, 
			(ProcessingRecord) obj2);
	}

}
