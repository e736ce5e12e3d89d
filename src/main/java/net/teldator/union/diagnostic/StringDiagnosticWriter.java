/*
 * Collects diagnostic lines in memory. Each labeled or object-marker write becomes one "label:
 * value" or "Start/End name Diagnostic" line through write(String), and toString returns all text
 * gathered so far.
 */
package net.teldator.union.diagnostic;

/**
 * This class implements the DiagnosticWriter interface and stores the diagnostic
 * data as one String separated by line breaks.
 */
public class StringDiagnosticWriter implements DiagnosticWriter {

	private StringBuilder buffer;
	
	public StringDiagnosticWriter()	{
		buffer = new StringBuilder(128);
	}
	
	@Override
	public void writeObjectStart(String objectName) {
		write("Start " + objectName + " Diagnostic");
	}
	
	@Override
	public void writeObjectEnd(String objectName) {
		write("End " + objectName + " Diagnostic");
	}
	
	@Override
	public void write(String label, String value) {
		write(label + ": " + value);
	}

	@Override
	public void write(String label, int value) {
		write(label + ": " + value);
	}

	@Override
	public void write(String label, long value) {
		write(label + ": " + value);
	}

	@Override
	public void write(String label, double value) {
		write(label + ": " + value);
	}

	@Override
	public void write(String label, boolean value) {
		write(label + ": " + value);
	}

	@Override
	public void write(String line) {
		// Every line ends with the platform line separator, so after any write the text ends with
		// one.
		buffer.append(line);
		buffer.append(System.getProperty("line.separator"));
	}

	@Override
	public void write(String label, Thread thread) {
		// A null thread gives a single "<label> is null." line instead of the name, state and
		// trace.
		if(thread != null)	{
			write(label + " Name", thread.getName());
			write(label + " State", thread.getState().toString());
			StringBuilder threadTrace = new StringBuilder(64);
			threadTrace.append(System.getProperty("line.separator"));
			for(StackTraceElement elem : thread.getStackTrace()) threadTrace.append("    ").append(elem.toString()).append(System.getProperty("line.separator"));
			write(label + " Stacktrace", threadTrace.toString());
		} else write(label + " is null.");
	}
	
	/**
	 * The buffer is never cleared, so each call returns everything written since construction.
	 */
	@Override
	public String toString()	{
		return buffer.toString();
	}
}
