package net.teldator.union.core.processing;

import java.util.Comparator;

/**
 * A utility class to compare {@code ProcessingRecord} durations.
 */
class ProcessDurationComparator implements Comparator<Object> {

	final UPCRequestProcessor dispatcher;

	/**
	 * Constructs a comparator for the specified request dispatcher.
	 * @param dispatcher The dispatcher.
	 */
	ProcessDurationComparator(UPCRequestProcessor dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Compares the process duration of 2 {@code ProcessingRecord}s
	 * and returns an int indicating which took longer to process.
	 * @param r1 A processing record.
	 * @param r2 A processing record.
	 * @return A positive int if {@code r1} took longer to process, 
	 * a negative int if {@code r2} took longer to process, or zero
	 * if both took the same amount of time to process.
	 */
	public int compareByProcessDuration(ProcessingRecord r1, ProcessingRecord r2) {
		// Explicit comparisons avoid subtracting the durations and casting the long difference to
		// int, which would wrap for gaps over about 24 days and return the wrong sign.
		if (r1.getProcessDuration() > r2.getProcessDuration()) {
			return 1;
		} else if (r1.getProcessDuration() < r2.getProcessDuration()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Compares {@code ProcessingRecord} instances by delegating to 
	 * {@code this.compareByProcessDuration()}.
	 * @param obj1 A {@code ProcessingRecord}.
	 * @param obj2 A {@code ProcessingRecord}.
	 * @return A positive int if {@code obj1} took longer to process, 
	 * a negative int if {@code obj2} took longer to process, or zero
	 * if both took the same amount of time to process.
	 */
	@Override
	public int compare(Object obj1, Object obj2) {
		// Both arguments must be ProcessingRecord instances; any other type throws
		// ClassCastException, and null throws NullPointerException.
		return compareByProcessDuration(
			(ProcessingRecord) obj1, 
			(ProcessingRecord) obj2);
	}

}
