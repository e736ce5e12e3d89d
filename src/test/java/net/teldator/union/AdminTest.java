/*
 * Drives the server through its admin gateway and its command-line entry point, checking admin
 * login, the admin-only requests and the statistics requests. One shared TestServer is started
 * before all tests and closed after them, and serves the tests that leave it running. The
 * command-line test starts its own server because a successful stop command ends the server it
 * reaches. UpcClient sends each request as a message id plus text arguments and then awaits or
 * polls for the reply id, so each check pairs a request with the id of its answer.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.core.upc.UPCMessage;

/** Command line, admin login, admin requests. */
public class AdminTest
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

	/**
	 * Opens an admin-gateway connection, sends the hello, then logs in with a1; it fails the test
	 * unless the a2 reply's first argument is SUCCESS, so callers get a client that is already
	 * authorised.
	 */
	static UpcClient admin(TestServer s) throws Exception
	{
		UpcClient a = new UpcClient(s.adminPort);
		a.hello();
		a.send("a1", "password");
		assertEquals("SUCCESS", a.await("a2").getArgText(0));
		return a;
	}

	/** Runs the command line as a user does; returns the process, its output collected in out. */
	static Process run(StringBuffer out, String... args) throws Exception
	{
		// Uses the same java binary and classpath as the test, so UnionMain runs with the classes
		// under test; the user's arguments follow the main class name.
		List<String> cmd = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "net.teldator.union.core.UnionMain"), Stream.of(args))
				.collect(Collectors.toList());
		// Standard error is merged into standard output so that error messages also reach out.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is drained on its own thread because a child process whose pipe buffer fills
		// up would block; StringBuffer is used because this thread appends while the test thread
		// reads.
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
			{
				for (String l; (l = r.readLine()) != null;)
					out.append(l).append('\n');
			}
			catch (Exception e)
			{
				// the process ended
			}
		});
		// As a daemon, the reader cannot keep the test JVM alive if the child never closes its
		// output.
		t.setDaemon(true);
		t.start();
		return p;
	}

	static boolean awaitText(StringBuffer out, String text) throws InterruptedException
	{
		// Checks every 100 ms for up to 20 s, and returns false only when the text never appeared
		// in that window.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (out.toString().contains(text))
				return true;
		return false;
	}

	@Test
	void commandLineStopsServerAndReportsMistakes() throws Exception
	{
		// Uses its own server because the a5 command at the end stops the server it reaches.
		try (TestServer own = TestServer.start(xml -> xml))
		{
			String port = String.valueOf(own.adminPort);
			StringBuffer bad = new StringBuffer();
			// With a wrong password the refusal is printed; the process is destroyed once the
			// message has been seen.
			Process refused = run(bad, "127.0.0.1", port, "wrong", "a5");
			assertTrue(awaitText(bad, "Login refused [AUTHORIZATION_FAILED]"), bad.toString());
			refused.destroy();
			StringBuffer unknown = new StringBuffer();
			// waitFor returns true only if the process exits within 20 s, so an unknown command
			// must end the command line by itself.
			assertTrue(run(unknown, "127.0.0.1", port, "password", "zz9").waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
			assertTrue(awaitText(unknown, "No UPC found for given command [zz9]"), unknown.toString());
			StringBuffer usage = new StringBuffer();
			// A port argument that is not a number must be reported as a usage error.
			run(usage, "127.0.0.1", "port", "password", "a5").waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
			assertTrue(awaitText(usage, "Port must be a valid number"), usage.toString());

			StringBuffer ok = new StringBuffer();
			// With the right password, a5 stops the server: its process must exit and log the
			// shutdown, and the command line must have logged in first.
			Process stopper = run(ok, "127.0.0.1", port, "password", "a5");
			assertTrue(own.awaitExit(), "server did not stop");
			assertTrue(own.log().contains("UNION SHUTDOWN"));
			assertTrue(ok.toString().contains("Admin logged in."), ok.toString());
			stopper.destroy();
		}
	}

	@Test
	void adminLoginOnlyOnAdminGateway() throws Exception
	{
		// a connects to the admin gateway and t to the ordinary client gateway.
		try (UpcClient a = new UpcClient(server.adminPort); UpcClient t = server.connect())
		{
			a.hello();
			a.send("a1", "nope");
			assertEquals("AUTHORIZATION_FAILED", a.await("a2").getArgText(0));
			// Before a successful login, an a6 request gets no a7 answer within a second.
			a.send("a6");
			assertNull(a.poll("a7", m -> true, 1000));
			a.send("a1", "password");
			assertEquals("SUCCESS", a.await("a2").getArgText(0));
			t.hello();
			// The same correct login sent on the client gateway gets no a2 reply at all.
			t.send("a1", "password");
			assertNull(t.poll("a2", m -> true, 1000));
		}
	}

	@Test
	void adminRequestsAnswer() throws Exception
	{
		try (UpcClient a = admin(server))
		{
			// Creates the room lobby so that later requests have a room to ask about; the second
			// argument of u32 carries the result.
			a.send("u24", "lobby", "", "", "");
			assertEquals("SUCCESS", a.await("u32").getArgText(1));
			a.send("a3", "lobby");
			UPCMessage a4 = a.await("a4");
			assertEquals("lobby", a4.getArgText(0));
			assertEquals("0", a4.getArgText(4));
			a.send("a6");
			assertTrue(a.await("a7").getArgText(0).startsWith("Union Server"));
			a.send("a9");
			String gateways = a.await("a10").toString();
			for (String id : new String[] {"tcp", "AdminGateway", "RemoteClientGateway"})
				assertTrue(gateways.contains(id), gateways);
			a.send("a11", "tcp");
			assertTrue(a.await("a12").getArgText(1).contains("cross-domain-policy"));

			// a13 starts forwarding log messages to this admin, so the level change to DEBUG
			// arrives as an a15; after a14, the change back to INFO produces no a15 within a
			// second.
			a.send("a13");
			a.send("a8", "DEBUG");
			a.await("a15", m -> m.getArgText(1).contains("Logging level changed to [DEBUG]"));
			a.send("a14");
			a.send("a8", "INFO");
			assertNull(a.poll("a15", m -> m.getArgText(1).contains("changed to [INFO]"), 1000));

			// a99 writes a diagnostic file into the server directory. The loop polls for up to 10
			// s until a file whose name starts with diagnostic holds the end marker, so a
			// half-written file is not checked.
			a.send("a99");
			String diag = null;
			for (long end = System.currentTimeMillis() + 10000; diag == null && System.currentTimeMillis() < end; Thread.sleep(100))
				try (Stream<Path> files = Files.list(server.dir))
				{
					Path f = files.filter(p -> p.getFileName().toString().startsWith("diagnostic")).findFirst().orElse(null);
					String text = f == null ? "" : new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
					if (text.contains("End Server Diagnostic"))
						diag = text;
				}
			assertNotNull(diag, "no diagnostic file");
			// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
			// the number of matches: one REMOTE_ROOM_CREATED line gives two parts, and 2 - 1 = 1.
			assertEquals(1, diag.split("Event \\[REMOTE_ROOM_CREATED\\]", -1).length - 1, diag);
			assertFalse(diag.contains("[RemoteClientGateway] does not implement"));
		}
	}

	@Test
	void statisticsAnswerAdminsOnly() throws Exception
	{
		try (UpcClient a = admin(server); UpcClient c = server.connect())
		{
			c.hello();
			// u29 gives this client's id, which is used below to pick this client's u161 out of
			// other traffic.
			String id = c.await("u29").getArgText(0);
			// Statistics requests from a non-admin client: u154 is refused with PERMISSION_DENIED
			// and u167 gets no answer.
			c.send("u154", "x");
			assertEquals("PERMISSION_DENIED", c.await("u155").getArgText(1));
			c.send("u167", "x");
			assertNull(c.poll("u168", m -> true, 1000));

			// The first u159 starts watching and a repeated one reports ALREADY_WATCHING; while
			// watching, the admin receives a u161 for this client's room creation.
			a.send("u159");
			assertEquals("SUCCESS", a.await("u160").getArgText(0));
			a.send("u159");
			assertEquals("ALREADY_WATCHING", a.await("u160").getArgText(0));
			c.send("u24", "statsroom", "", "", "");
			UPCMessage u161 = a.await("u161", m -> m.getArgText(0).equals(id));
			assertTrue(u161.toString().contains("<A>statsroom</A>"), u161.toString());
			// u154 is answered by a u156 carrying the given token and a positive count, followed
			// by a u155 with the result.
			a.send("u154", "r1");
			UPCMessage u156 = a.await("u156");
			assertEquals("r1", u156.getArgText(0));
			assertTrue(Integer.parseInt(u156.getArgText(1)) > 0);
			assertEquals("SUCCESS", a.await("u155").getArgText(1));
			// After u157 succeeds, the next u156 no longer mentions statsroom.
			a.send("u157");
			assertEquals("SUCCESS", a.await("u158").getArgText(0));
			a.send("u154", "r2");
			assertFalse(a.await("u156").toString().contains("statsroom"));
			// u162 stops watching, and a second u162 reports NOT_WATCHING.
			a.send("u162");
			assertEquals("SUCCESS", a.await("u163").getArgText(0));
			a.send("u162");
			assertEquals("NOT_WATCHING", a.await("u163").getArgText(0));
			a.send("u165", "n");
			assertEquals("n", a.await("u166").getArgText(0));

			// The rates come from ConnectionStatsTask, which recomputes them every five seconds.
			String max = "0.0";
			// Resends u167 every 500 ms for up to 15 s until the max rate is non-zero. In the u168
			// arguments, the gateway id tcp is followed by its type TCP, then a field starting
			// with TOTAL|, and four fields after that a pipe-separated field whose second part is
			// read as max.
			for (long end = System.currentTimeMillis() + 15000; max.equals("0.0") && System.currentTimeMillis() < end; Thread.sleep(500))
			{
				a.send("u167", "g");
				List<String> args = a.await("u168", m -> m.getArgText(0).equals("g")).getArgs(false);
				int tcp = args.indexOf("tcp");
				assertEquals("TCP", args.get(tcp + 1));
				assertTrue(args.get(tcp + 2).startsWith("TOTAL|"), args.toString());
				max = args.get(tcp + 6).split("\\|")[1];
			}
			assertNotEquals("0.0", max);
		}
	}
}
