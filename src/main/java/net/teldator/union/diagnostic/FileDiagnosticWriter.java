/*
 * Writes diagnostic lines to a file through a buffered writer. Every labeled and object-marker
 * method builds a string and passes it to write(String), which adds the platform line separator.
 * Output is buffered, so close must be called to push the remaining lines to the file.
 */
package net.teldator.union.diagnostic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class implements the DiagnosticWriter interface and writes text to a file, line-by-line.
 */
public class FileDiagnosticWriter implements DiagnosticWriter {

	private BufferedWriter writer;
	
	/**
	 * FileWriter truncates any existing file at this path. An IOException from opening it goes to
	 * the caller.
	 */
	public FileDiagnosticWriter(String filePath) throws IOException	{
		writer = new BufferedWriter(new FileWriter(new File(filePath)));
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
		// I/O errors are swallowed. A failed line is silently lost, and later writes still try.
		try {
			writer.write(line);
			writer.write(System.getProperty("line.separator"));
		} catch (IOException e) {}
	}

	/**
	 * Writes the thread's name, state and stack trace, one frame per line indented four spaces.
	 * The trace starts with a line break so it begins below its label.
	 */
	@Override
	public void write(String label, Thread thread) {
		if(thread != null)	{
			write(label + " Name", thread.getName());
			write(label + " State", thread.getState().toString());
			StringBuilder threadTrace = new StringBuilder(64);
			threadTrace.append(System.getProperty("line.separator"));
			for(StackTraceElement elem : thread.getStackTrace()) threadTrace.append("    ").append(elem.toString()).append(System.getProperty("line.separator"));
			write(label + " Stacktrace", threadTrace.toString());
		} else write(label + " is null.");
	}
	
	public void close()	{
		// Errors while closing are ignored.
		if(writer != null) try {
			writer.close();
		} catch (IOException e) {}
	}
	
}
