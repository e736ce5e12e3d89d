package net.teldator.union.diagnostic;

/**
 * This interface defines a set of methods a class should implement when it needs to write
 * diagnostics to a destination, such as a file or a String buffer.
 */
public interface DiagnosticWriter {

	/**
	 * writeObjectStart and writeObjectEnd bracket an object's entries. Both implementations write
	 * a null thread as one "is null" line.
	 */
	public void writeObjectStart(String objectName);
	public void writeObjectEnd(String objectName);
	public void write(String line);
	public void write(String label, String value);
	public void write(String label, boolean value);
	public void write(String label, int value);
	public void write(String label, long value);
	public void write(String label, double value);
	public void write(String label, Thread thread);
}
