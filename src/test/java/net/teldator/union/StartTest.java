/*
 * Starts the unchanged shipped configuration once for both tests and checks the hello exchange. A
 * supported version gets a u66 whose fourth argument is "true" and whose second argument is not
 * empty, and each client gets its own id in u29. An unsupported version gets "false" and is
 * disconnected.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.core.upc.UPCMessage;

/** The shipped configuration starts and answers the hello. */
public class StartTest
{
	static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = TestServer.start(xml -> xml);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void helloGivesSessionAndDistinctClientIds() throws Exception
	{
		try (UpcClient a = server.connect(); UpcClient b = server.connect())
		{
			a.send("u65", "Test", "ua", "1.10.3");
			UPCMessage u66 = a.await("u66");
			assertEquals("true", u66.getArgText(3));
			assertFalse(u66.getArgText(1).isEmpty());
			String idA = a.await("u29").getArgText(0);
			a.await("u63");
			b.send("u65", "Test", "ua", "1.10.3");
			String idB = b.await("u29").getArgText(0);
			assertNotEquals(idA, idB);
		}
	}

	@Test
	void unsupportedUpcVersionIsAnsweredThenDisconnected() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.send("u65", "Test", "ua", "2.0.0");
			assertEquals("false", c.await("u66").getArgText(3));
			// awaitClosed returns true only once the server has ended the connection within 10
			// seconds.
			assertTrue(c.awaitClosed());
		}
	}
}
