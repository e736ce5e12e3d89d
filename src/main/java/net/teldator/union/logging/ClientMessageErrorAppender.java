/*
 * A log4j appender that, for an error event whose throwable's stack trace passes through the
 * client request processor, logs a diagnostic of the current request's client. The diagnostic is
 * built in a string writer and logged as a single WARN message through this class's own logger.
 */
package net.teldator.union.logging;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.Union;
import net.teldator.union.diagnostic.StringDiagnosticWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class ClientMessageErrorAppender extends AppenderSkeleton {
	private static Logger log = Logger.getLogger(ClientMessageErrorAppender.class);
	// For errors thrown while a client message was being handled, logs a diagnostic of that client.
	protected void append(LoggingEvent event) {
		// Only levels above WARN pass, such as ERROR. The diagnostic itself is logged at WARN, so
		// it never re-enters this branch.
		if(event.getLevel().toInt() > Level.WARN.toInt()){
			ThrowableInformation tInfo = event.getThrowableInformation();
			if(tInfo != null){
				StackTraceElement[] traceElements = tInfo.getThrowable().getStackTrace();
				for(int i=0; i<traceElements.length; i++){
					// Exact match, so inner classes of UPCRequestProcessor (which handles client requests) do not count.
					if(traceElements[i].getClassName().equals("net.teldator.union.core.processing.UPCRequestProcessor")){
						StringDiagnosticWriter stringWriter = new StringDiagnosticWriter();
						LocalClient client = (LocalClient)Union.getInstance().getServer().getCurrentRequest().getClient();
						if(client!=null){
							stringWriter.write("Diagnostic for client that caused the error follows.");
							client.runDiagnostic(stringWriter);
						}
						else{
							stringWriter.write("No client found in request. Could not run diagnostic.");
						}
						log.warn(stringWriter.toString());
						// Stops at the first matching frame, so each event yields at most one
						// diagnostic even when the class appears in several frames.
						return;
					}
				}
			}
		}
	}

	public void close() {}

	public boolean requiresLayout() {
		return true;
	}

}
