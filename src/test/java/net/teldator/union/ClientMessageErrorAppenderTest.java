/*
 * Writes a copy of the shipped log4j.properties into a temp directory, adding a "dump" appender to
 * the logger line that lists "console, admin", and starts a server with that file. It then sends
 * one valid and one invalid client attribute update, and checks that the log holds exactly one
 * client diagnostic block, naming the client that sent the bad request.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The error dump: started as the README says, with a log4j.properties that names ClientMessageErrorAppender. */
public class ClientMessageErrorAppenderTest
{
	@Test
	void errorWhileHandlingRequestDumpsClient() throws Exception
	{
		Path dir = Files.createTempDirectory("union");
		String shipped = new String(Files.readAllBytes(Paths.get("src/main/resources/log4j.properties")), StandardCharsets.UTF_8);
		// The appender is added only where the shipped file contains "console, admin" exactly; the
		// appended lines define the appender class and its layout.
		Files.write(dir.resolve("log4j.properties"), (shipped.replace("console, admin", "console, admin, dump")
				+ "log4j.appender.dump=net.teldator.union.logging.ClientMessageErrorAppender\nlog4j.appender.dump.layout=org.apache.log4j.PatternLayout\n").getBytes(StandardCharsets.UTF_8));
		TestServer server = new TestServer(dir, xml -> xml).start("-Dlog4j.configuration=file:log4j.properties");
		try (server; UpcClient c = server.connect())
		{
			c.hello();
			String id = c.await("u29").getArgText(0);
			// A valid u3 causes no error; "abc" as attribute options is logged as an ERROR.
			c.send("u3", id, "", "level", "3", "", "4");
			assertEquals("SUCCESS", c.await("u73").getArgText(5));
			c.send("u3", id, "", "score", "12", "", "abc");
			c.await("u73");
			assertTrue(server.awaitLog("Diagnostic for client that caused the error follows."), server.log());
			String log = server.log();
			assertTrue(log.contains("Start Client [" + id + "] Diagnostic"), log);
			// Splitting on the phrase gives one more piece than there are matches, so length - 1
			// counts the dumps; 1 means the valid u3 produced none.
			assertEquals(1, log.split("Diagnostic for client that caused").length - 1, log);
		}
	}
}
