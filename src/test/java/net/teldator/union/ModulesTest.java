/*
 * Starts one server whose union.xml declares class and script server modules, plus a class and a
 * script module on the lobby room; the scripts and a compiled Versioned class are written under
 * the server directory before start. Tests drive the modules with client and admin requests and
 * read the u7 messages the modules send back. Some declarations are built to fail, so the log
 * shows which errors stop a single module. All tests share the one server and the Versioned class,
 * which moduleListAndReload recompiles.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.api.Client;
import net.teldator.union.api.Message;
import net.teldator.union.api.Module;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.event.RoomEvent;
import net.teldator.union.core.event.ServerEvent;
import net.teldator.union.core.event.UPCEvent;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.module.RequiredAttribute;
import net.teldator.union.module.RoomEventListener;
import net.teldator.union.module.ServerEventListener;
import net.teldator.union.module.UPCEventListener;

/**
 * Server and room modules, class and script, module messages, the module list and reload, and
 * evaluated attributes: one server whose union.xml declares the test modules below.
 */
public class ModulesTest
{
	/** A class server module: fields set from its attributes, annotated listeners. */
	public static class ServerMod implements Module
	{
		/**
		 * Set from the attribute of the same name; times is converted from "3" to an int, while
		 * badnum's "many" fails that conversion.
		 */
		private String greeting;
		private int times;
		/**
		 * nomod declares no needed attribute, so that module is not created.
		 */
		@RequiredAttribute
		private String needed;

		public boolean init(ModuleContext context)
		{
			// Returning true lets the module start.
			return true;
		}

		@ServerEventListener("CLIENT_READY")
		public void onReady(ServerEvent e)
		{
			// Reaches the client as u7 with the name in argument 0 and the values in arguments 4
			// and 5, as the tests read them.
			e.getClient().sendMessage("SERVER_EVENT", greeting, String.valueOf(times));
		}

		@UPCEventListener("UPC_PROCESSED")
		public void onUpc(UPCEvent e)
		{
			// UPC_PROCESSED fires for each processed request, so only u57 is answered.
			if ("u57".equals(e.getUPCProcessingRecord().getUPC().getMethod()))
				e.getUPCProcessingRecord().getClient().sendMessage("UPC_EVENT", needed);
		}

		/** Called by u71 with message name "echo". */
		public void echo(Message m, Client c)
		{
			// Reads x from the "x|..." argument list the client sent with u71.
			c.sendMessage("ECHO", m.getArg("x"));
		}

		public void shutdown()
		{
		}
	}

	/** A class room module: tells a joining client, answers u70 and u1, and tells u19's client its room. */
	public static class RoomMod implements Module
	{
		private String tag;
		private String room;

		public boolean init(ModuleContext context)
		{
			// Kept at init, because onUpc's event carries no room and must still name the module's
			// room.
			room = context.getRoom().getQualifiedID();
			return true;
		}

		@UPCEventListener("UPC_PROCESSED")
		public void onUpc(UPCEvent e)
		{
			// Every room with this module answers, so the tests tell lobby and made apart by the
			// room ID.
			if ("u19".equals(e.getUPCProcessingRecord().getUPC().getMethod()))
				e.getUPCProcessingRecord().getClient().sendMessage("ROOM_UPC", room);
		}

		@RoomEventListener("ROOM_MESSAGE")
		public void onRoomMessage(RoomEvent e)
		{
			e.getClient().sendMessage("ROOM_MSG", e.getRoom().getQualifiedID());
		}

		@RoomEventListener("ADD_CLIENT")
		public void onJoin(RoomEvent e)
		{
			// String.valueOf turns a missing tag into "null" for rooms created by u24 without
			// attributes.
			e.getClient().sendMessage("ROOM_JOIN", e.getRoom().getQualifiedID(), String.valueOf(tag));
		}

		@RoomEventListener("MODULE_MESSAGE")
		public void onModuleMessage(RoomEvent e)
		{
			// Sends the u70 message name and its x argument, e.g. "greet" and "3".
			e.getClient().sendMessage("ROOM_MODULE", e.getMessage().getMessageName(), e.getMessage().getArg("x"));
		}

		public void shutdown()
		{
		}
	}

	/**
	 * Binary name prefix; nested classes are loaded as Outer$Inner.
	 */
	static final String MOD = "net.teldator.union.ModulesTest$";
	/**
	 * init keeps the wrapper and the greet attribute and registers onReady for CLIENT_READY; hello
	 * answers the u71 message named "hello".
	 */
	static final String SERVER_JS = "var wrapper;\n"
			+ "function init(context, w) { wrapper = w; greet = context.getAttributes().get('greet');"
			+ " w.addServerEventListener('CLIENT_READY', 'onReady'); }\n"
			+ "function onReady(e) { e.getClient().sendMessage('SCRIPT_READY', greet); }\n"
			+ "function hello(message, client) { client.sendMessage('SCRIPT_HELLO', message.getArg('x')); }\n"
			+ "function shutdown() {}\n";
	/**
	 * onMessage calls the function named after the message, so a u70 "hi" reaches hi().
	 */
	static final String ROOM_JS = "function init(context, w) { w.addRoomEventListener('MODULE_MESSAGE', 'onMessage'); }\n"
			+ "function onMessage(e) { this[e.getMessage().getMessageName()](e.getMessage(), e.getClient()); }\n"
			+ "function hi(message, client) { client.sendMessage('SCRIPT_ROOM', message.getArg('x')); }\n"
			+ "function shutdown() {}\n";

	static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// mod sets every field plus an unknown "other"; nomod lacks needed; badnum has a
		// non-numeric times; the lobby room gets RoomMod without an id and room.js.
		String modules = "<modules>"
				+ module("mod", "class", MOD + "ServerMod", "greeting", "hi", "times", "3", "needed", "yes", "other", "x")
				+ module("nomod", "class", MOD + "ServerMod", "greeting", "hi")
				+ module("badnum", "class", MOD + "ServerMod", "needed", "yes", "times", "many")
				+ module("js", "script", "server.js", "greet", "hey")
				+ "</modules><rooms><room><id>lobby</id><modules>"
				+ module(null, "class", MOD + "RoomMod", "tag", "cfg")
				+ module(null, "script", "room.js")
				+ "</modules></room></rooms></union>";
		server = new TestServer(Files.createTempDirectory("union"), xml -> xml.replace("</union>", modules));
		// Script sources and module classes are looked up under modules/ in the server directory,
		// so they are written there before start.
		Files.createDirectories(server.dir.resolve("modules"));
		Files.write(server.dir.resolve("modules/server.js"), SERVER_JS.getBytes(StandardCharsets.UTF_8));
		Files.write(server.dir.resolve("modules/room.js"), ROOM_JS.getBytes(StandardCharsets.UTF_8));
		// Compiled before start, so the first load of Versioned sees version 1.
		compileVersioned("1");
		server.start();
	}

	/**
	 * attributes are read as name, value pairs; e.g. module("a", "class", "X", "k", "v") gives one
	 * attribute k with value v, and a null id writes no id element.
	 */
	static String module(String id, String type, String source, String... attributes)
	{
		StringBuilder b = new StringBuilder("<module>");
		if (id != null)
			b.append("<id>").append(id).append("</id>");
		b.append("<source type=\"").append(type).append("\">").append(source).append("</source><attributes>");
		for (int i = 0; i < attributes.length; i += 2)
			b.append("<attribute name=\"").append(attributes[i]).append("\">").append(attributes[i + 1]).append("</attribute>");
		return b.append("</attributes></module>").toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	static UPCMessage message(UpcClient c, String name) throws Exception
	{
		// Module messages arrive as u7 with their name in argument 0; other u7 messages are
		// skipped.
		return c.await("u7", m -> name.equals(m.getArgText(0)));
	}

	/** Connects to the admin gateway and logs in with the admin password. */
	static UpcClient admin() throws Exception
	{
		UpcClient a = new UpcClient(server.adminPort);
		a.hello();
		a.send("a1", "password");
		assertEquals("SUCCESS", a.await("a2").getArgText(0));
		return a;
	}

	@Test
	void classServerModuleGetsAttributesAndListenerCalls() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			UPCMessage ready = message(c, "SERVER_EVENT");
			assertEquals("hi", ready.getArgText(4));
			assertEquals("3", ready.getArgText(5));
			c.send("u57", "PING", "true", "");
			assertEquals("yes", message(c, "UPC_EVENT").getArgText(4));
		}
	}

	@Test
	void missingRequiredAttributeOrBadNumberStopsOnlyThatModule() throws Exception
	{
		// These lines are logged during start, so no waiting is needed.
		assertTrue(server.log().contains("requires the following attributes to be set correctly [needed]"));
		assertTrue(server.log().contains("could not set field [times] because it was not a compatible number"));
		assertTrue(server.log().contains("Could not create module [nomod]"));
		assertTrue(server.log().contains("Could not create module [badnum]"));
		try (UpcClient c = server.connect())
		{
			c.hello();
			// nomod was never created, so the server logs the unknown module and no ECHO arrives
			// within 500 ms.
			c.send("u71", "nomod", "echo", "x|1");
			assertTrue(server.awaitLog("specified a module that wasn't found [nomod]"));
			assertNull(c.poll("u7", m -> "ECHO".equals(m.getArgText(0)), 500));
		}
	}

	@Test
	void classRoomModuleOnConfiguredAndCreatedRoom() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			c.send("u4", "lobby", "");
			UPCMessage join = message(c, "ROOM_JOIN");
			assertEquals("lobby", join.getArgText(4));
			assertEquals("cfg", join.getArgText(5));
			// The fourth u24 argument "class|name" attaches a module to the new room.
			c.send("u24", "made", "", "", "class|" + MOD + "RoomMod");
			assertEquals("SUCCESS", c.await("u32").getArgText(1));
			c.send("u4", "made", "");
			assertEquals("made", message(c, "ROOM_JOIN").getArgText(4));
			c.send("u1", "HI", "made", "true", "");
			assertEquals("made", message(c, "ROOM_MSG").getArgText(4));
			c.send("u19");
			c.await("u7", m -> "ROOM_UPC".equals(m.getArgText(0)) && "made".equals(m.getArgText(4)));
			// a removed room's module gets no more UPC events
			c.send("u25", "made", "");
			assertEquals("SUCCESS", c.await("u33").getArgText(1));
			c.send("u19");
			c.await("u7", m -> "ROOM_UPC".equals(m.getArgText(0)) && "lobby".equals(m.getArgText(4)));
			// After the removal only lobby answers; the 500 ms poll shows made sends nothing more.
			assertNull(c.poll("u7", m -> "ROOM_UPC".equals(m.getArgText(0)) && "made".equals(m.getArgText(4)), 500));
			// a module class that does not exist: the room is not created
			c.send("u24", "broken", "", "", "class|no.such.Module");
			assertEquals("ERROR", c.await("u32").getArgText(1));
		}
	}

	@Test
	void scriptModulesInitListenAndGetModuleMessages() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			// The script's onReady sends the greet attribute when the client becomes ready.
			assertEquals("hey", message(c, "SCRIPT_READY").getArgText(4));
			c.send("u71", "js", "hello", "x|1");
			assertEquals("1", message(c, "SCRIPT_HELLO").getArgText(4));
			c.send("u4", "lobby", "");
			// u70 sends a module message to the lobby's modules; room.js passes "hi" to its hi
			// function.
			c.send("u70", "lobby", "hi", "x|2");
			assertEquals("2", message(c, "SCRIPT_ROOM").getArgText(4));
		}
	}

	@Test
	void moduleMessagesToClassModules() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			// The space in "a b" survives the round trip.
			c.send("u71", "mod", "echo", "x|a b");
			assertEquals("a b", message(c, "ECHO").getArgText(4));
			c.send("u4", "lobby", "");
			// RoomMod's MODULE_MESSAGE listener answers with the message name and x.
			c.send("u70", "lobby", "greet", "x|3");
			UPCMessage m = message(c, "ROOM_MODULE");
			assertEquals("greet", m.getArgText(4));
			assertEquals("3", m.getArgText(5));
		}
	}

	/** Compiles a room module class Versioned into ./modules that tells a joining client its version. */
	static void compileVersioned(String version) throws Exception
	{
		// The source goes under src and compiles with the test classpath into modules/, so the
		// class is found there by its simple name.
		Path src = Files.createDirectories(server.dir.resolve("src")).resolve("Versioned.java");
		Files.write(src, ("public class Versioned implements net.teldator.union.api.Module {"
				+ " public boolean init(net.teldator.union.core.context.ModuleContext c) { return true; }"
				+ " @net.teldator.union.module.RoomEventListener(\"ADD_CLIENT\")"
				+ " public void onJoin(net.teldator.union.core.event.RoomEvent e) { e.getClient().sendMessage(\"VERSION\", \""
				+ version + "\"); }  public void shutdown() {} }").getBytes(StandardCharsets.UTF_8));
		// The compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", server.dir.resolve("modules").toString(), src.toString()));
	}

	@Test
	void moduleListAndReload() throws Exception
	{
		try (UpcClient a = admin(); UpcClient c = server.connect())
		{
			a.send("u151", "m2");
			UPCMessage list = a.await("u152");
			assertEquals("m2", list.getArgText(0));
			// Argument 1 of u152 is a "|" list of id, type and source triples; the loop ignores an
			// incomplete trailing triple.
			String[] f = list.getArgText(1).split("\\|");
			Set<String> modules = new HashSet<String>();
			for (int i = 0; i + 2 < f.length; i += 3)
				modules.add(f[i] + " " + f[i + 1] + " " + f[i + 2]);
			// Only the server modules that started are listed: nomod and badnum failed, and room
			// modules are not included.
			assertEquals(Set.of("mod class " + MOD + "ServerMod", "js script server.js"), modules);
			c.hello();
			c.send("u24", "v1", "", "", "class|Versioned");
			c.send("u4", "v1", "");
			assertEquals("1", message(c, "VERSION").getArgText(4));
			// a changed class under ./modules is used only after u153 reloads the module class loader
			compileVersioned("2");
			// v1b still reports 1, because the class loaded at first use stays in place until a
			// reload.
			c.send("u24", "v1b", "", "", "class|Versioned");
			c.send("u4", "v1b", "");
			assertEquals("1", message(c, "VERSION").getArgText(4));
			// The u151/u152 round trip after u153 makes sure the reload has been processed before
			// v2 is created.
			a.send("u153");
			a.send("u151", "m3");
			a.await("u152");
			c.send("u24", "v2", "", "", "class|Versioned");
			c.send("u4", "v2", "");
			assertEquals("2", message(c, "VERSION").getArgText(4));
			// The server module keeps answering after the reload.
			c.send("u71", "mod", "echo", "x|still serving");
			assertEquals("still serving", message(c, "ECHO").getArgText(4));
		}
		// an ordinary client may not list or reload modules
		try (UpcClient c = server.connect())
		{
			c.hello();
			c.send("u151", "m4");
			// No u152 reply arrives within 1 s for an ordinary client.
			assertNull(c.poll("u152", m -> true, 1000));
		}
	}

	@Test
	void evaluatedAttributes() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			String id = c.await("u29").getArgText(0);
			// Flag 4 makes the attribute shared; score starts at 5.
			c.send("u3", id, "", "score", "5", "", "4");
			assertEquals("SUCCESS", c.await("u73").getArgText(5));
			// flags 0x100 (evaluate) | 4 (shared): %v is the current value
			c.send("u3", id, "", "score", "%v*2+1", "", "260");
			assertEquals("SUCCESS", c.await("u73").getArgText(5));
			// 5*2+1 = 11, which comes back as "11.0".
			assertEquals("11.0", c.await("u8", m -> "score".equals(m.getArgText(3))).getArgText(4));
			// a syntax error, a name (not allowed in an expression), a current value that is no number
			c.send("u3", id, "", "word", "abc", "", "4");
			assertEquals("SUCCESS", c.await("u73").getArgText(5));
			for (String[] bad : new String[][] {{"score", "%v+"}, {"score", "java.lang.System.exit(1)"}, {"word", "%v+1"}})
			{
				c.send("u3", id, "", bad[0], bad[1], "", "260");
				// The expression is passed as the assertion message so a failure names the case.
				assertEquals("EVALUATION_FAILED", c.await("u73").getArgText(5), bad[1]);
			}
		}
	}
}
