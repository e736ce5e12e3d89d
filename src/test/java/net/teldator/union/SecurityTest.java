package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.security.BanExpiryTask;
import net.teldator.union.security.BanSecurity;
import net.teldator.union.security.BannedDetails;

/** The security job: bans, banned list, watching, kicks and the client rules. */
public class SecurityTest
{
	static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Temporary bans are told (u164), permanent ones refused silently; account info is admin-only.
		server = TestServer.start(xml -> xml.replace("<security>", "<security><connect_refusal_recipients>"
				+ "<recipient>temporarily_banned</recipient></connect_refusal_recipients>")
				.replace("<rule><action>ACCOUNTINFO_ACCESS</action><roles>ALL</roles></rule>", ""));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** A client connecting from another loopback address, so bans do not hit the admin. */
	static UpcClient from(String address) throws Exception
	{
		return new UpcClient(new Socket(InetAddress.getByName("127.0.0.1"), server.port, InetAddress.getByName(address), 0));
	}

	static String clientId(UpcClient c) throws Exception
	{
		c.send("u65", "Test", "ua", "1.10.3");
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
			a.send("u137", "", clientId(b), "600", "spam, again");
			UPCMessage u138 = a.await("u138");
			assertEquals("127.0.0.2", u138.getArgText(0));
			assertEquals("SUCCESS", u138.getArgText(2));
			a.await("u147", m -> m.getArgText(0).equals("127.0.0.2"));
			assertTrue(b.awaitClosed());
			assertTrue(new String(Files.readAllBytes(server.dir.resolve("banned.txt")), StandardCharsets.UTF_8)
					.contains("127.0.0.2,spam  again,"));
			try (UpcClient again = from("127.0.0.2"))
			{
				again.send("u65", "Test", "ua", "1.10.3");
				assertEquals("BANNED", again.await("u164").getArgText(0));
				assertTrue(again.awaitClosed());
			}
			a.send("u137", "127.0.0.3", "", String.valueOf(Integer.MAX_VALUE), "forever");
			assertEquals("SUCCESS", a.await("u138").getArgText(2));
			try (UpcClient silent = from("127.0.0.3"))
			{
				silent.send("u65", "Test", "ua", "1.10.3");
				assertTrue(silent.awaitClosed());
				assertNull(silent.poll("u164", m -> true, 0));
			}
			a.send("u141", "r");
			String list = a.await("u142", m -> m.getArgText(0).equals("r")).getArgText(1);
			assertTrue(list.contains("127.0.0.2") && list.contains("127.0.0.3"), list);

			a.send("u139", "127.0.0.2");
			assertEquals("SUCCESS", a.await("u140").getArgText(1));
			a.await("u148", m -> m.getArgText(0).equals("127.0.0.2"));
			a.send("u139", "127.0.0.2");
			assertEquals("NOT_BANNED", a.await("u140").getArgText(1));
			a.send("u145");
			assertEquals("SUCCESS", a.await("u146").getArgText(0));
			try (UpcClient back = from("127.0.0.2"))
			{
				back.hello();
			}

			a.send("u149", clientId(k));
			assertEquals("SUCCESS", a.await("u150").getArgText(1));
			assertTrue(k.awaitClosed());
			a.send("u149", "999");
			assertEquals("CLIENT_NOT_FOUND", a.await("u150").getArgText(1));
		}
		// A prefix ban survives a restart: banned.txt is read back.
		try (UpcClient a = AdminTest.admin(server))
		{
			a.send("u137", "127.0.0.4", "", "600", "prefix");
			assertEquals("SUCCESS", a.await("u138").getArgText(2));
		}
		server.close();
		server.start();
		try (UpcClient c = from("127.0.0.44"))
		{
			c.send("u65", "Test", "ua", "1.10.3");
			assertTrue(c.await("u164").getArgText(1).endsWith("|600|prefix"));
		}
	}

	@Test
	void missingRuleIsAdminOnlyAndErrorsAreReportedOnce() throws Exception
	{
		try (UpcClient a = AdminTest.admin(server); UpcClient c = server.connect())
		{
			String id = clientId(c);
			for (String action : new String[] {"u149", "u137"})
			{
				c.send(action, "", id, "60", "r");
				UPCMessage m = c.await(action.equals("u149") ? "u150" : "u138");
				assertEquals("PERMISSION_DENIED", m.getArgText(m.argSize() - 1));
			}
			c.send("u121", "bob");
			assertEquals("PERMISSION_DENIED", c.await("u123").getArgText(1));
			c.send("u100", "r", "bob");
			assertEquals("PERMISSION_DENIED", c.await("u116").getArgText(2));
			a.send("u137", "127.0.0.9", "", "soon", "r");
			UPCMessage u138 = a.await("u138");
			assertEquals(3, u138.argSize(), u138.toString());
			assertEquals("ERROR", u138.getArgText(2));
		}
	}

	@Test
	void banExpiryTaskLiftsOnlyExpiredBans() throws Exception
	{
		List<String> lifted = new ArrayList<String>();
		LocalServer local = new LocalServer();
		set(local, "securityManager", new BanSecurity()
		{
			@Override
			public void unbanClient(String address)
			{
				lifted.add(address);
			}
		});
		set(Union.getInstance(), "m_server", local);
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BannedDetails> bans = new HashMap<String, BannedDetails>();
			bans.put("expired", new BannedDetails("expired", now - 61000, 60, "r"));
			bans.put("live", new BannedDetails("live", now - 59000, 60, "r"));
			bans.put("permanent", new BannedDetails("permanent", now - 86400000L, Integer.MAX_VALUE, "r"));
			new BanExpiryTask(bans).execute();
			assertEquals(List.of("expired"), lifted);
		}
		finally
		{
			set(Union.getInstance(), "m_server", null);
		}
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
