/*
 * Cuts client_timeout to 2 seconds, keeps one client sending u19 every 250 ms while another stays
 * silent, then checks that only the silent client is closed and the log names the timeout.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ClientTimeoutTask: a client silent past client_timeout is disconnected, one that talks stays. */
public class ClientTimeoutTest
{
	@Test
	void silentClientIsDisconnected() throws Exception
	{
		try (TestServer server = TestServer.start(xml -> xml.replace("<client_timeout>60<", "<client_timeout>2<"));
				UpcClient silent = server.connect(); UpcClient talking = server.connect())
		{
			talking.hello();
			silent.hello();
			// 3.5 s is past the 2 s timeout, so the silent client must have expired while the
			// talking one kept resetting its clock.
			long end = System.currentTimeMillis() + 3500;
			while (System.currentTimeMillis() < end)
			{
				talking.send("u19");
				assertNotNull(talking.await("u50"));
				Thread.sleep(250);
			}
			assertTrue(silent.awaitClosed());
			talking.send("u19");
			assertNotNull(talking.await("u50"));
			assertTrue(server.log().contains("did not send any communication for [2] seconds"));
		}
	}
}
