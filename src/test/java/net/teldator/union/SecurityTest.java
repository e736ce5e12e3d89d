/*
 * Runs one server process for all tests, seeded with a changed config and a banned.txt, and drives
 * it over UPC sockets. An admin client sends ban, unban, list, watch and kick requests, while
 * clients from separate loopback addresses show who is disconnected or refused. The server and its
 * ban file are shared, so bans made by one test can remain for later ones.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.core.upc.UPCMessage;

/** Bans, banned list, watching, kicks and the client rules. */
public class SecurityTest
{
	static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Temporary bans are told (u164), permanent ones refused silently; account info is admin-only.
		server = new TestServer(Files.createTempDirectory("union"), xml -> xml.replace("<security>", "<security><connect_refusal_recipients>"
				+ "<recipient>temporarily_banned</recipient></connect_refusal_recipients>")
				.replace("<rule><action>ACCOUNTINFO_ACCESS</action><roles>ALL</roles></rule>", ""));
		// For the expiry task: an expired, a live and a permanent ban
		Files.write(server.dir.resolve("banned.txt"), ("127.0.9.1,old,1700000000000,60\n127.0.9.2,live,"
				+ System.currentTimeMillis() + ",3600\n127.0.9.3,forever,1700000000000,2147483647\n").getBytes());
		// The config edits and the seeded banned.txt must be on disk before the process starts.
		server.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** A client connecting from another loopback address, so bans do not hit the admin. */
	static UpcClient from(String address) throws Exception
	{
		// Local port 0 lets the system pick the port; the bound address is the IP the server sees
		// for this client.
		return new UpcClient(new Socket(InetAddress.getByName("127.0.0.1"), server.port, InetAddress.getByName(address), 0));
	}

	static String clientId(UpcClient c) throws Exception
	{
		c.send("u65", "Test", "ua", "1.10.3");
		// The new client's id is the first argument of u29. Waiting for u63, as hello() does,
		// finishes the handshake before the id is used.
		String id = c.await("u29").getArgText(0);
		c.await("u63");
		return id;
	}

	@Test
	void banWatchUnbanKickAndReadBack() throws Exception
	{
		try (UpcClient a = AdminTest.admin(server); UpcClient b = from("127.0.0.2"); UpcClient k = from("127.0.0.5"))
		{
			a.send("u143");
			assertEquals("SUCCESS", a.await("u144").getArgText(0));
			// Bans b by client id with an empty address field, 600 and a reason that contains a
			// comma.
			a.send("u137", "", clientId(b), "600", "spam, again");
			UPCMessage u138 = a.await("u138");
			assertEquals("127.0.0.2", u138.getArgText(0));
			assertEquals("SUCCESS", u138.getArgText(2));
			a.await("u147", m -> m.getArgText(0).equals("127.0.0.2"));
			assertTrue(b.awaitClosed());
			// banned.txt is comma separated, so the reason is stored with its comma turned into a
			// space: "spam, again" becomes "spam  again".
			assertTrue(new String(Files.readAllBytes(server.dir.resolve("banned.txt")), StandardCharsets.UTF_8)
					.contains("127.0.0.2,spam  again,"));
			try (UpcClient again = from("127.0.0.2"))
			{
				again.send("u65", "Test", "ua", "1.10.3");
				// A temporary ban is announced with u164 before the close, because
				// temporarily_banned was added to the refusal recipients in start().
				assertEquals("BANNED", again.await("u164").getArgText(0));
				assertTrue(again.awaitClosed());
			}
			// Bans by address alone, with Integer.MAX_VALUE as the duration, the same value the
			// seeded file uses for its permanent ban.
			a.send("u137", "127.0.0.3", "", String.valueOf(Integer.MAX_VALUE), "forever");
			assertEquals("SUCCESS", a.await("u138").getArgText(2));
			try (UpcClient silent = from("127.0.0.3"))
			{
				silent.send("u65", "Test", "ua", "1.10.3");
				assertTrue(silent.awaitClosed());
				// A wait of 0 scans only messages already received. After the close the reader has
				// queued everything, so a missing u164 means none was sent.
				assertNull(silent.poll("u164", m -> true, 0));
			}
			a.send("u141", "r");
			// The first argument echoes the tag sent with u141. That picks this answer out from
			// the list that also comes back on watching.
			String list = a.await("u142", m -> m.getArgText(0).equals("r")).getArgText(1);
			assertTrue(list.contains("127.0.0.2") && list.contains("127.0.0.3"), list);

			a.send("u139", "127.0.0.2");
			assertEquals("SUCCESS", a.await("u140").getArgText(1));
			a.await("u148", m -> m.getArgText(0).equals("127.0.0.2"));
			a.send("u139", "127.0.0.2");
			// Unbanning the same address a second time is reported as NOT_BANNED, not as an error.
			assertEquals("NOT_BANNED", a.await("u140").getArgText(1));
			a.send("u145");
			assertEquals("SUCCESS", a.await("u146").getArgText(0));
			try (UpcClient back = from("127.0.0.2"))
			{
				// A completed hello shows that the lifted ban lets the address in again.
				back.hello();
			}

			a.send("u149", clientId(k));
			assertEquals("SUCCESS", a.await("u150").getArgText(1));
			assertTrue(k.awaitClosed());
			// An id that no client has gives CLIENT_NOT_FOUND.
			a.send("u149", "999");
			assertEquals("CLIENT_NOT_FOUND", a.await("u150").getArgText(1));
		}
	}

	@Test
	void missingRuleIsAdminOnlyAndErrorsAreReportedOnce() throws Exception
	{
		try (UpcClient a = AdminTest.admin(server); UpcClient c = server.connect())
		{
			// c connects as a normal client, so each admin request it sends is refused.
			String id = clientId(c);
			for (String action : new String[] {"u149", "u137"})
			{
				// Kick and ban get the same argument list, and the refusal is the last argument of
				// either reply.
				c.send(action, "", id, "60", "r");
				UPCMessage m = c.await(action.equals("u149") ? "u150" : "u138");
				assertEquals("PERMISSION_DENIED", m.getArgText(m.argSize() - 1));
			}
			// With the rule that granted the action to ALL removed in start(), these requests are
			// refused to a non-admin as well.
			c.send("u121", "bob");
			assertEquals("PERMISSION_DENIED", c.await("u123").getArgText(1));
			c.send("u100", "r", "bob");
			assertEquals("PERMISSION_DENIED", c.await("u116").getArgText(2));
			// A duration that is not a number must give a single ERROR status: exactly three
			// arguments, with no second status appended.
			a.send("u137", "127.0.0.9", "", "soon", "r");
			UPCMessage u138 = a.await("u138");
			assertEquals(3, u138.argSize(), u138.toString());
			assertEquals("ERROR", u138.getArgText(2));
		}
	}

	@Test
	void banExpiryTaskLiftsOnlyExpiredBans() throws Exception
	{
		try (UpcClient a = AdminTest.admin(server))
		{
			a.send("u143");
			assertEquals("SUCCESS", a.await("u144").getArgText(0));
			// the watch answers with the list; the task first runs a minute after start
			if (a.await("u142").getArgText(1).contains("127.0.9.1"))
				assertNotNull(a.poll("u148", m -> m.getArgText(0).equals("127.0.9.1"), 90000), "expired ban not lifted");
			a.send("u141", "e");
			String list = a.await("u142", m -> m.getArgText(0).equals("e")).getArgText(1);
			// Only the expired ban is gone. The one started at setup with 3600 and the one with
			// Integer.MAX_VALUE remain.
			assertTrue(!list.contains("127.0.9.1") && list.contains("127.0.9.2") && list.contains("127.0.9.3"), list);
		}
	}
}
