/*
 * Checks accounts, account lists and observation, roles and stored attributes against a server
 * started from the shipped configuration as rewritten by CONFIG. Most tests share one server
 * started once before all of them, so each uses account names no other test creates; the restart,
 * logging and datasource tests start their own servers in fresh temporary directories. Requests go
 * out through a UpcClient, and reply waits for the named answer and returns its last argument,
 * which is where these answers carry their status. NoteModule, loaded as module "note", stores a
 * server attribute so the restart test can read it back.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.api.Client;
import net.teldator.union.api.Message;
import net.teldator.union.api.Module;
import net.teldator.union.api.Server;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.persistence.PersistenceManager;

/** Accounts and persistence: the shipped configuration with the "union" datasource added. */
public class PersistenceTest
{
	/** The datasource, a module that keeps a server attribute, and rules the tests use (first definition wins). */
	static final UnaryOperator<String> CONFIG = xml -> xml
			.replace("</security>", "</security><persistence><datasource id=\"union\"/></persistence>"
					+ "<modules><module><id>note</id><source type=\"class\">" + NoteModule.class.getName()
					+ "</source></module></modules>")
			.replace("<remote-client-rules>", "<remote-client-rules>"
					+ rule("ADD_ROLE", "ALL") + rule("REMOVE_ROLE", "ALL") + rule("BANNEDLIST_ACCESS", "MODERATOR")
					+ rule("REMOVE_ACCOUNT", "ALL") + rule("LOGOFF", "ALL"));

	/**
	 * Shared by the tests that need no server of their own; it is set in startServer and closed in
	 * stopServer, so accounts made by one test are still there in the next.
	 */
	static TestServer server;

	static String rule(String action, String roles)
	{
		// For example rule("LOGOFF", "ALL") gives
		// <rule><action>LOGOFF</action><roles>ALL</roles></rule>; CONFIG puts these right after
		// the opening remote-client-rules tag.
		return "<rule><action>" + action + "</action><roles>" + roles + "</roles></rule>";
	}

	/** Starts the configuration in dir with lib/uhibernate.cfg.xml copied there, as the README says. */
	static TestServer start(Path dir, UnaryOperator<String> config, String... jvmOptions) throws Exception
	{
		TestServer s = new TestServer(dir, config);
		Files.createDirectories(dir.resolve("lib"));
		// Files.copy without REPLACE_EXISTING throws if the target exists, so the copy is skipped
		// when a second server starts on the same directory, as the restart test does.
		if (!Files.exists(dir.resolve("lib/uhibernate.cfg.xml")))
			Files.copy(Paths.get("lib/uhibernate.cfg.xml"), dir.resolve("lib/uhibernate.cfg.xml"));
		// Started only after the copy: without the file the datasource fails to initialise and
		// start throws, as the last test shows.
		return s.start(jvmOptions);
	}

	@BeforeAll
	static void startServer() throws Exception
	{
		// A new directory per run: the restart test shows that stored data stays with the working
		// directory, so reusing one would carry accounts over.
		server = start(Files.createTempDirectory("union"), CONFIG);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.close();
	}

	/**
	 * Completes the handshake before the client is used; every request in these tests goes through
	 * a client made here or by connect plus hello.
	 */
	static UpcClient hello(TestServer s) throws Exception
	{
		UpcClient c = s.connect();
		c.hello();
		return c;
	}

	static String reply(UpcClient c, String reply, String id, String... args) throws Exception
	{
		c.send(id, args);
		UPCMessage m = c.await(reply);
		// The status is the last argument, such as SUCCESS or ACCOUNT_EXISTS, whatever the
		// argument count of the answer, so one helper serves every answer id.
		return m.getArgText(m.argSize() - 1);
	}

	@Test
	void accounts() throws Exception
	{
		try (UpcClient a = hello(server); UpcClient b = hello(server))
		{
			// Creating a name twice answers ACCOUNT_EXISTS even with a different password.
			assertEquals("SUCCESS", reply(a, "u47", "u11", "alice", "pw1"));
			assertEquals("ACCOUNT_EXISTS", reply(a, "u47", "u11", "alice", "other"));
			assertEquals("SUCCESS", reply(a, "u47", "u11", "bob", "pwb"));
			// Logins with a wrong password or an unknown name fail before the good login below.
			assertEquals("AUTHORIZATION_FAILED", reply(a, "u49", "u14", "alice", "wrong"));
			assertEquals("ACCOUNT_NOT_FOUND", reply(a, "u49", "u14", "nobody", "x"));
			// Sent directly because a successful login brings two answers: u88 with the name in
			// argument 1, and u49 with the status.
			a.send("u14", "alice", "pw1");
			assertEquals("alice", a.await("u88").getArgText(1));
			assertEquals("SUCCESS", a.await("u49").getArgText(1));
			// The old and the new password: after this only pw2 logs alice in.
			assertEquals("SUCCESS", reply(a, "u46", "u13", "alice", "pw1", "pw2"));
			// b, never logged in, sends u86 for alice: the old password is refused; the new one
			// succeeds, and a, logged in as alice, gets u89 naming alice and is disconnected.
			assertEquals("AUTHORIZATION_FAILED", reply(b, "u87", "u86", "alice", "pw1"));
			assertEquals("SUCCESS", reply(b, "u87", "u86", "alice", "pw2"));
			assertEquals("alice", a.await("u89").getArgText(1));
			assertTrue(a.awaitClosed());
			assertEquals("AUTHORIZATION_FAILED", reply(b, "u49", "u14", "alice", "pw1"));
			assertEquals("SUCCESS", reply(b, "u49", "u14", "alice", "pw2"));
			// u12 with bob's password succeeds once; after it the same request finds no account.
			assertEquals("AUTHORIZATION_FAILED", reply(b, "u48", "u12", "bob", "wrong"));
			assertEquals("SUCCESS", reply(b, "u48", "u12", "bob", "pwb"));
			assertEquals("ACCOUNT_NOT_FOUND", reply(b, "u48", "u12", "bob", "pwb"));
		}
	}

	@Test
	void accountListsAndObservation() throws Exception
	{
		try (UpcClient w = hello(server); UpcClient a = hello(server))
		{
			// a makes the accounts and logs in; w only watches.
			assertEquals("SUCCESS", reply(a, "u47", "u11", "carol", "pc"));
			// The u127 answer lists account names in argument 1, including carol made just before.
			w.send("u97", "r1");
			assertTrue(w.await("u127").getArgText(1).contains("carol"));
			// From here until u99 at the end, w gets u111 when an account is made and u112 when
			// one is removed.
			assertEquals("SUCCESS", reply(w, "u109", "u98"));
			assertEquals("SUCCESS", reply(a, "u47", "u11", "dan", "pd"));
			w.await("u111", m -> m.getArgText(0).equals("dan"));
			// Two answers: u104 with the name in argument 2, and u116 with the status.
			w.send("u100", "r2", "carol");
			assertEquals("carol", w.await("u104").getArgText(2));
			assertEquals("SUCCESS", w.await("u116").getArgText(2));
			assertEquals("ACCOUNT_NOT_FOUND", reply(w, "u116", "u100", "r3", "ghost"));
			// While w observes carol, her login and logoff reach w as u88 and u89 naming her.
			assertEquals("SUCCESS", reply(w, "u123", "u121", "carol"));
			assertEquals("ACCOUNT_NOT_FOUND", reply(w, "u123", "u121", "ghost"));
			assertEquals("SUCCESS", reply(a, "u49", "u14", "carol", "pc"));
			w.await("u88", m -> m.getArgText(1).equals("carol"));
			// Sent with an empty password and not checked; only the u89 at w is asserted.
			a.send("u86", "carol", "");
			w.await("u89", m -> m.getArgText(1).equals("carol"));
			assertEquals("SUCCESS", reply(w, "u125", "u122", "carol"));
			// A second stop is refused with NOT_OBSERVING.
			assertEquals("NOT_OBSERVING", reply(w, "u125", "u122", "carol"));
			assertEquals("SUCCESS", reply(w, "u48", "u12", "dan", "pd"));
			w.await("u112", m -> m.getArgText(0).equals("dan"));
			assertEquals("SUCCESS", reply(w, "u110", "u99"));
		}
	}

	@Test
	void rolesGrantModeratorRules() throws Exception
	{
		try (UpcClient m = hello(server); UpcClient e = hello(server))
		{
			// The outcome of creating and logging in mod is not asserted; the login's u49 is
			// awaited so the next request runs as mod.
			reply(m, "u47", "u11", "mod", "pm");
			m.send("u14", "mod", "pm");
			m.await("u49");
			// Refused until mod holds MODERATOR, the role the BANNEDLIST_ACCESS rule in CONFIG
			// asks for.
			assertEquals("PERMISSION_DENIED", reply(m, "u144", "u143"));
			// e never logs in; the ADD_ROLE and REMOVE_ROLE rules in CONFIG allow ALL.
			assertEquals("SUCCESS", reply(e, "u134", "u133", "mod", "MODERATOR"));
			assertEquals("ALREADY_ASSIGNED", reply(e, "u134", "u133", "mod", "MODERATOR"));
			assertEquals("ROLE_NOT_FOUND", reply(e, "u134", "u133", "mod", "KING"));
			assertEquals("SUCCESS", reply(m, "u144", "u143"));
			// After removal, a second removal answers NOT_ASSIGNED and mod is refused again.
			assertEquals("SUCCESS", reply(e, "u136", "u135", "mod", "MODERATOR"));
			assertEquals("NOT_ASSIGNED", reply(e, "u136", "u135", "mod", "MODERATOR"));
			assertEquals("PERMISSION_DENIED", reply(m, "u144", "u143"));
		}
	}

	/**
	 * Account, room and server attributes with flag 8 come back after a restart on the same working
	 * directory. Room a stores the reserved _MAX_CLIENTS before it has a _PASSWORD, and the join
	 * reads it as a Long; room b gets two attributes saved one after the other.
	 */
	@Test
	void persistentAttributesSurviveRestart() throws Exception
	{
		Path dir = Files.createTempDirectory("union");
		// First server: writes the data into dir.
		try (TestServer s = start(dir, CONFIG); UpcClient c = hello(s))
		{
			reply(c, "u47", "u11", "keeper", "pk");
			reply(c, "u49", "u14", "keeper", "pk");
			assertEquals("SUCCESS", reply(c, "u73", "u3", "", "keeper", "score", "42", "", "8"));
			// Saved twice, so the restart must bring back the later value, 43, not 42.
			assertEquals("SUCCESS", reply(c, "u73", "u3", "", "keeper", "score", "43", "", "8"));
			assertEquals("SUCCESS", reply(c, "u32", "u24", "a", "", "_MAX_CLIENTS|7|12"));
			// No attributes at creation; topic and mood are set one after the other below.
			assertEquals("SUCCESS", reply(c, "u32", "u24", "b", "", ""));
			assertEquals("SUCCESS", reply(c, "u74", "u5", "b", "topic", "hello", "12"));
			assertEquals("SUCCESS", reply(c, "u74", "u5", "b", "mood", "calm", "12"));
			// set has no answer; the get sent afterwards on the same connection returns the
			// module's note message, with the value in argument 4.
			c.send("u71", "note", "set", "value|kept");
			c.send("u71", "note", "get");
			assertEquals("kept", c.await("u7").getArgText(4));
		}
		// Second server on the same dir; nothing sets the note this time, so "kept" can only come
		// from storage.
		try (TestServer s = start(dir, CONFIG); UpcClient c = hello(s))
		{
			c.send("u71", "note", "get");
			assertEquals("kept", c.await("u7").getArgText(4));
			c.send("u14", "keeper", "pk");
			// The login's u88 carries the account attributes in argument 2 as name|value|flags.
			assertTrue(c.await("u88").getArgText(2).contains("score|43|8"));
			for (String room : new String[] {"a", "b"})
			{
				// Creating a and b succeeds again, so the rooms themselves are gone; their stored
				// attributes reappear in the u54 sent on join.
				assertEquals("SUCCESS", reply(c, "u32", "u24", room, "", ""));
				assertEquals("SUCCESS", reply(c, "u72", "u4", room));
			}
			assertTrue(c.await("u54", m -> m.getArgText(1).equals("a")).getArgText(4).contains("_MAX_CLIENTS|7"));
			String b = c.await("u54", m -> m.getArgText(1).equals("b")).getArgText(4);
			assertTrue(b.contains("topic|hello") && b.contains("mood|calm"), b);
		}
	}

	/**
	 * A wrong password on login, password change and removal gives back the account reference it
	 * took: with the account cache logged, each request loads the account afresh.
	 */
	@Test
	void wrongPasswordLeavesAccountUncached() throws Exception
	{
		Path dir = Files.createTempDirectory("union");
		// Root logger at WARN but PersistenceManager at DEBUG, to the console, so its cache lines
		// show up in s.log().
		Files.write(dir.resolve("log4j.properties"), ("log4j.rootLogger=WARN, c\nlog4j.appender.c=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.c.layout=org.apache.log4j.SimpleLayout\nlog4j.logger." + PersistenceManager.class.getName() + "=DEBUG\n").getBytes());
		// Passed to the server's JVM so it reads the file written above.
		try (TestServer s = start(dir, CONFIG, "-Dlog4j.configuration=file:log4j.properties"); UpcClient c = hello(s))
		{
			// Only the four wrong-password requests below are counted.
			reply(c, "u47", "u11", "eve", "pe");
			assertEquals("AUTHORIZATION_FAILED", reply(c, "u49", "u14", "eve", "bad"));
			assertEquals("AUTHORIZATION_FAILED", reply(c, "u46", "u13", "eve", "bad", "new"));
			assertEquals("AUTHORIZATION_FAILED", reply(c, "u48", "u12", "eve", "bad"));
			assertEquals("AUTHORIZATION_FAILED", reply(c, "u49", "u14", "eve", "bad"));
			// Limit -1 keeps trailing empty strings, so pieces minus one counts the phrase even at
			// the very end: "x M y M" splits into 3 pieces, 2 matches. Four requests, four misses.
			assertEquals(4, s.log().split("cache \\[miss\\] for userID \\[eve\\]", -1).length - 1);
		}
	}

	@Test
	void withoutDatasourceAccountsReportDisabled() throws Exception
	{
		// The shipped configuration unchanged, so there is no datasource.
		try (TestServer s = TestServer.start(xml -> xml); UpcClient c = hello(s))
		{
			// Account requests answer ERROR rather than a more specific status.
			assertEquals("ERROR", reply(c, "u47", "u11", "alice", "pw"));
			assertEquals("ERROR", reply(c, "u49", "u14", "alice", "pw"));
			assertEquals("ERROR", reply(c, "u46", "u13", "alice", "pw", "new"));
			assertEquals("ERROR", reply(c, "u123", "u121", "alice"));
			// The exceptions: u100 answers ACCOUNT_NOT_FOUND, and the account list comes back
			// empty.
			assertEquals("ACCOUNT_NOT_FOUND", reply(c, "u116", "u100", "r", "alice"));
			c.send("u97", "r");
			assertEquals("", c.await("u127").getArgText(1));
		}
	}

	@Test
	void datasourceNamedByClassLoadsAndFailingInitStopsStart() throws Exception
	{
		// The datasource is named by class under id db, instead of the id union that CONFIG uses.
		UnaryOperator<String> byClass = xml -> xml.replace("</security>", "</security><persistence>"
				+ "<datasource id=\"db\"><class>net.teldator.union.persistence.union.HibernateDatasource</class>"
				+ "</datasource></persistence>");
		try (TestServer s = start(Files.createTempDirectory("union"), byClass); UpcClient c = hello(s))
		{
			// The log confirms the class was loaded; the account request shows it works.
			assertTrue(s.log().contains("Datasource [db] added to server."));
			assertEquals("SUCCESS", reply(c, "u47", "u11", "alice", "pw"));
		}
		// Without lib/uhibernate.cfg.xml the datasource cannot initialise.
		TestServer failing = new TestServer(Files.createTempDirectory("union"), byClass);
		// A try on an existing variable, so the server is closed even though start throws.
		try (failing)
		{
			// start rethrows the init failure; the message holds both the missing-file cause and
			// the server's own text.
			IllegalStateException e = assertThrows(IllegalStateException.class, failing::start);
			assertTrue(e.getMessage().contains("could not find file: lib/uhibernate.cfg.xml"));
			assertTrue(e.getMessage().contains("Failed to initalize datasource [db]"));
			// The server process ends after the failure.
			assertTrue(failing.awaitExit());
		}
	}

	/** A server module that keeps the "note" server attribute persistent and reads it back. */
	public static class NoteModule implements Module
	{
		/**
		 * Taken from the context in init; set and get rely on it.
		 */
		private Server server;

		public boolean init(ModuleContext context)
		{
			server = context.getServer();
			return true;
		}

		public void shutdown()
		{
		}

		/**
		 * Called for a u71 request naming module note and method set; the value comes from the
		 * "value" argument, as in "value|kept".
		 */
		public void set(Message message, Client client) throws Exception
		{
			server.setAttribute("note", message.getArg("value"), "", 8);
		}

		public void get(Message message, Client client)
		{
			// Sent back as a note message; the client receives it as u7 with the value in argument
			// 4.
			client.sendMessage("note", String.valueOf(server.getAttributeValue("note")));
		}
	}
}
