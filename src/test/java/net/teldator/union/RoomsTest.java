/*
 * Checks rooms, room lists, joins, observation, filtered messages, attributes, update levels and
 * client lists against one server shared by all tests, whose configuration adds the rooms lobby
 * and games.chess and the module probe. Each test gets its clients from client(), which connects,
 * says hello, records the client id from u29 and lists the client so closeClients shuts it after
 * the test. Each test uses room names of its own, so tests do not meet on the shared server. ask
 * sends a request and reads the status from a given argument of the answer; join and expect build
 * on it. AgeRooms runs inside the server so a test can age rooms and change attribute flags
 * directly.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.api.Client;
import net.teldator.union.api.Message;
import net.teldator.union.api.Module;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.Union;
import net.teldator.union.core.UpdateLevel;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.ModuleContext;
import net.teldator.union.core.task.EmptyRoomCleanupTask;
import net.teldator.union.core.upc.ObservedRoomUpdate;
import net.teldator.union.core.upc.UPCMessage;

/** Rooms, room lists, joining and observing, messaging with filters, attributes and client lists. */
public class RoomsTest
{
	static TestServer server;
	/**
	 * Clients this test opened. JUnit Jupiter makes a new instance per test by default, so this
	 * list and ids start empty each time.
	 */
	final List<UpcClient> open = new ArrayList<UpcClient>();
	/**
	 * The server-given id of each client, used to address clients and to set their attributes.
	 */
	final Map<UpcClient, String> ids = new HashMap<UpcClient, String>();

	@BeforeAll
	static void start() throws Exception
	{
		// Rooms and the module go in just before <security>; games.chess starts with topic chess.
		server = TestServer.start(xml -> xml.replace("<security>", "<rooms><room><id>lobby</id></room>"
				+ "<room><id>games.chess</id><attributes><attribute name=\"topic\">chess</attribute></attributes></room></rooms>"
				+ "<modules><module><id>probe</id><source type=\"class\">" + AgeRooms.class.getName()
				+ "</source></module></modules><security>"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@org.junit.jupiter.api.AfterEach
	void closeClients() throws Exception
	{
		for (UpcClient c : open)
			c.close();
	}

	private UpcClient client() throws Exception
	{
		UpcClient c = server.connect();
		open.add(c);
		c.hello();
		// The first u29 after hello carries the id in argument 0.
		ids.put(c, c.await("u29").getArgText(0));
		return c;
	}

	private static String arg(UPCMessage m, int i)
	{
		return m.getArgText(i);
	}

	/** Sends a request and returns the status argument of its answer. */
	private static String ask(UpcClient c, String answer, int statusArg, String id, String... args) throws Exception
	{
		c.send(id, args);
		return arg(c.await(answer), statusArg);
	}

	private static void join(UpcClient c, String room, String password) throws Exception
	{
		assertEquals("SUCCESS", ask(c, "u72", 1, "u4", room, password));
	}

	@Test
	void roomsAreCreatedAndRemoved() throws Exception
	{
		UpcClient a = client();
		// u21 lists the rooms under a qualifier in argument 4: lobby at the top level, chess under
		// games.
		a.send("u21", "r1", "", "false");
		assertEquals("lobby", arg(a.await("u38"), 4));
		a.send("u21", "r2", "games", "false");
		assertEquals("chess", arg(a.await("u38"), 4));
		// The second argument holds name|value pairs; the third holds name|value|flags.
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "life.one", "_MAX_CLIENTS|3|_PASSWORD|pw", "color|red|4", ""));
		assertEquals("ROOM_EXISTS", ask(a, "u32", 1, "u24", "life.one", "", "", ""));
		// Removal needs the room password; once the room is removed, the same request answers
		// ROOM_NOT_FOUND.
		assertEquals("AUTHORIZATION_FAILED", ask(a, "u33", 1, "u25", "life.one", "bad"));
		assertEquals("SUCCESS", ask(a, "u33", 1, "u25", "life.one", "pw"));
		assertEquals("ROOM_NOT_FOUND", ask(a, "u33", 1, "u25", "life.one", "pw"));
		// a room that sets CLUSTER_SYNC_ROOM (a String from the request) starts and can be joined
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "life.sync", "CLUSTER_SYNC_ROOM|true", "", ""));
		join(a, "life.sync", "");
	}

	@Test
	void watchersSeeRoomsComeAndGo() throws Exception
	{
		UpcClient a = client(), w = client();
		// w watches qualifier list: u38 gives the current list, then u39 comes for each room made
		// and u40 for each removed, until u27 stops it.
		assertEquals("SUCCESS", ask(w, "u42", 2, "u26", "list", "false"));
		assertEquals("list", arg(w.await("u38"), 1));
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "list.a", "", "", ""));
		assertEquals("list.a", arg(w.await("u39"), 0));
		assertEquals("SUCCESS", ask(a, "u33", 1, "u25", "list.a", ""));
		assertEquals("list.a", arg(w.await("u40"), 0));
		assertEquals("SUCCESS", ask(w, "u43", 2, "u27", "list", "false"));
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "list.b", "", "", ""));
		// poll returns null when no u39 arrives within 500 ms.
		assertNull(w.poll("u39", m -> true, 500));
	}

	@Test
	void joinLeaveObserveAndSnapshot() throws Exception
	{
		UpcClient a = client(), b = client(), c = client();
		// Two places and a password; a joins first.
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "play.duo", "_MAX_CLIENTS|2|_PASSWORD|pw", "", ""));
		join(a, "play.duo", "pw");
		a.await("u6");
		// After its join a receives u6 and a u54 snapshot whose argument 5 holds its own id.
		assertEquals(ids.get(a), arg(a.await("u54"), 5));
		assertEquals("AUTHORIZATION_FAILED", ask(b, "u72", 1, "u4", "play.duo", "wrong"));
		join(b, "play.duo", "pw");
		// a hears b join as u36, with b's id in argument 1.
		assertEquals(ids.get(b), arg(a.await("u36"), 1));
		// Two occupants fill the room; observing, below, is not held to the limit.
		assertEquals("ROOM_FULL", ask(c, "u72", 1, "u4", "play.duo", "pw"));
		assertEquals("SUCCESS", ask(c, "u77", 1, "u58", "play.duo", "pw"));
		c.await("u59");
		// The snapshot counts 2 occupants in argument 2 and 1 observer, c, in argument 3.
		assertEquals("SUCCESS", ask(c, "u60", 2, "u55", "s1", "play.duo", "pw"));
		UPCMessage snap = c.await("u54", m -> arg(m, 0).equals("s1"));
		assertEquals("2", arg(snap, 2));
		assertEquals("1", arg(snap, 3));
		assertEquals("ROOM_NOT_FOUND", ask(c, "u60", 2, "u55", "s2", "play.none", ""));
		// b leaves and a gets u37; then c stops observing.
		assertEquals("SUCCESS", ask(b, "u76", 1, "u10", "play.duo"));
		b.await("u44");
		assertEquals(ids.get(b), arg(a.await("u37"), 1));
		assertEquals("SUCCESS", ask(c, "u78", 1, "u61", "play.duo"));
		c.await("u62");
		// a _MAX_CLIENTS that is no number is skipped: no limit
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "play.any", "_MAX_CLIENTS|abc", "", ""));
		for (UpcClient x : new UpcClient[] {a, b, c})
			join(x, "play.any", "");
	}

	@Test
	void messagesReachTheClientsTheFilterSelects() throws Exception
	{
		UpcClient a = client(), b = client(), c = client();
		for (String room : new String[] {"talk.main", "talk.side"})
			assertEquals("SUCCESS", ask(a, "u32", 1, "u24", room, "_DIE_ON_EMPTY|false", "", ""));
		UpcClient[] all = {a, b, c};
		String[] levels = {"5", "12", "9"};
		// Levels a=5, b=12, c=9, set as client attributes for the filters below.
		for (int i = 0; i < 3; i++)
		{
			join(all[i], "talk.main", "");
			assertEquals("SUCCESS", ask(all[i], "u73", 5, "u3", ids.get(all[i]), "", "level", levels[i], "", "4"));
		}
		// c sits in both rooms, so a message sent to talk.* reaches it twice.
		join(c, "talk.side", "");
		// to rooms by qualifier, sender included, to levels below 10: a once, c from both rooms
		a.send("u1", "m1", "talk.*", "true", "<f b=\"A\"><a c=\"lt\"><n>level</n><v>10</v></a></f>", "x");
		assertEquals("talk.main", arg(a.await("u7", m -> arg(m, 0).equals("m1")), 3));
		c.await("u7", m -> arg(m, 0).equals("m1") && arg(m, 3).equals("talk.main"));
		c.await("u7", m -> arg(m, 0).equals("m1") && arg(m, 3).equals("talk.side"));
		// b, at 12, fails lt 10.
		assertNull(b.poll("u7", m -> arg(m, 0).equals("m1"), 500));
		// to clients
		a.send("u2", "m2", ids.get(b) + "|" + ids.get(c), "<f b=\"A\"><or><a c=\"eq\"><n>level</n><v>12</v></a>"
				+ "<a c=\"eq\"><n>level</n><v>5</v></a></or></f>", "y");
		assertEquals("y", arg(b.await("u7", m -> arg(m, 0).equals("m2")), 4));
		assertNull(c.poll("u7", m -> arg(m, 0).equals("m2"), 500));
		// to the server, sender excluded
		a.send("u57", "m3", "false", "<fs b=\"and\"><f b=\"A\"><a c=\"ge\"><n>level</n><v>5</v></a></f>"
				+ "<f b=\"A\"><a c=\"le\"><n>level</n><v>11</v></a></f></fs>");
		c.await("u7", m -> arg(m, 0).equals("m3") && arg(m, 1).equals("0"));
		assertNull(a.poll("u7", m -> arg(m, 0).equals("m3"), 500));
		assertNull(b.poll("u7", m -> arg(m, 0).equals("m3"), 100));
	}

	@Test
	void filterRules() throws Exception
	{
		UpcClient a = client(), b = client(), c = client();
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ids.get(a), "", "rank", "9", "", "2"));
		assertEquals("SUCCESS", ask(b, "u73", 5, "u3", ids.get(b), "", "rank", "10", "", "2"));
		assertEquals("SUCCESS", ask(b, "u73", 5, "u3", ids.get(b), "", "team", "red", "", "2"));
		UpcClient[] all = {a, b, c};
		// c has neither attribute: ne lets it through, the other comparisons do not, and an empty
		// or matches no one.
		String[][] cases = {
				// filter, then which of a, b, c it lets through ("rank" compares as numbers: 9 < 10)
				{"<a c=\"eq\"><n>rank</n><v>10</v></a>", "b"}, {"<a c=\"ne\"><n>rank</n><v>10</v></a>", "ac"},
				{"<a c=\"gt\"><n>rank</n><v>9</v></a>", "b"}, {"<a c=\"ge\"><n>rank</n><v>9</v></a>", "ab"},
				{"<a c=\"lt\"><n>rank</n><v>10</v></a>", "a"}, {"<a c=\"le\"><n>rank</n><v>10</v></a>", "ab"},
				{"<a c=\"eq\"><n>team</n><v>red</v></a>", "b"},
				{"<and><a c=\"ge\"><n>rank</n><v>9</v></a><a c=\"ne\"><n>team</n><v>red</v></a></and>", "a"},
				{"<or><a c=\"eq\"><n>team</n><v>red</v></a><and><a c=\"lt\"><n>rank</n><v>10</v></a></and></or>", "ab"},
				{"<or></or>", ""}};
		// n numbers the messages f0, f1 and so on, so each poll matches only its own case.
		int n = 0;
		for (String[] f : cases)
			expect(a, all, "<f b=\"A\">" + f[0] + "</f>", f[1], "f" + n++);
		// The or of filter sets: a matches rank 9 in the first, b team red in the second.
		expect(a, all, "<fs b=\"or\"><f b=\"A\"><a c=\"eq\"><n>rank</n><v>9</v></a></f>"
				+ "<f b=\"A\"><a c=\"eq\"><n>team</n><v>red</v></a></f></fs>", "ab", "fs");
	}

	private void expect(UpcClient from, UpcClient[] all, String filter, String reach, String msg) throws Exception
	{
		// Addressed to all three, sender included, so a receives it too if the filter passes it.
		from.send("u2", msg, ids.get(all[0]) + "|" + ids.get(all[1]) + "|" + ids.get(all[2]), filter);
		StringBuilder got = new StringBuilder();
		// Clients expected to get the message wait up to 5000 ms, the rest 300 ms; with reach
		// "ab", a and b wait up to 5 s, c waits 300 ms, and got must read "ab".
		for (int i = 0; i < all.length; i++)
			if (all[i].poll("u7", m -> arg(m, 0).equals(msg), reach.indexOf("abc".charAt(i)) >= 0 ? 5000 : 300) != null)
				got.append("abc".charAt(i));
		assertEquals(reach, got.toString(), filter);
	}

	@Test
	void attributesAreSetRemovedAndGuarded() throws Exception
	{
		UpcClient a = client(), b = client(), o = client();
		String ida = ids.get(a);
		// fixed is set at creation with flags 36.
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "attr.room", "_DIE_ON_EMPTY|false", "fixed|1|36", ""));
		join(a, "attr.room", "");
		join(b, "attr.room", "");
		// o observes and gets the same attribute updates as the occupant b.
		assertEquals("SUCCESS", ask(o, "u77", 1, "u58", "attr.room", ""));
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ida, "", "nick", "al", "", "4"));
		assertEquals("al", arg(b.await("u8", m -> arg(m, 3).equals("nick")), 4));
		o.await("u8", m -> arg(m, 3).equals("nick"));
		// Scoped to attr.room: the update's argument 0 names the room, and the removal below names
		// the same scope.
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ida, "", "score", "1", "attr.room", "4"));
		assertEquals("attr.room", arg(b.await("u8", m -> arg(m, 3).equals("score")), 0));
		assertEquals("SUCCESS", ask(a, "u82", 5, "u69", ida, "", "score", "attr.room"));
		assertEquals("attr.room", arg(b.await("u81", m -> arg(m, 3).equals("score")), 0));
		// Removing an attribute a never set answers ATTR_NOT_FOUND.
		assertEquals("ATTR_NOT_FOUND", ask(a, "u82", 5, "u69", ida, "", "nosuch", ""));
		// a may not set b's attributes.
		assertEquals("PERMISSION_DENIED", ask(a, "u73", 5, "u3", ids.get(b), "", "nick", "x", "", "4"));
		// Flags 68 and the reserved name _ROLES both answer SERVER_ONLY.
		assertEquals("SERVER_ONLY", ask(a, "u73", 5, "u3", ida, "", "so", "1", "", "68"));
		assertEquals("SERVER_ONLY", ask(a, "u73", 5, "u3", ida, "", "_ROLES", "4", "", "4"));
		// A second write to imm after the first is refused.
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ida, "", "imm", "1", "", "36"));
		assertEquals("IMMUTABLE", ask(a, "u73", 5, "u3", ida, "", "imm", "2", "", "36"));
		// room attributes
		assertEquals("SUCCESS", ask(a, "u74", 2, "u5", "attr.room", "color", "green", "4"));
		// Room attribute updates come as u9 with name and value in arguments 2 and 3, to occupants
		// and observers alike.
		assertEquals("green", arg(b.await("u9", m -> arg(m, 2).equals("color")), 3));
		o.await("u9", m -> arg(m, 2).equals("color"));
		// fixed, set with 36 at creation, refuses the change; once probe gives it new flags, the
		// same request answers SERVER_ONLY instead.
		assertEquals("IMMUTABLE", ask(a, "u74", 2, "u5", "attr.room", "fixed", "2", "36"));
		// No answer is awaited; the next request on this connection follows it.
		a.send("u71", "probe", "serverOnly");
		assertEquals("SERVER_ONLY", ask(a, "u74", 2, "u5", "attr.room", "fixed", "2", "36"));
		assertEquals("SERVER_ONLY", ask(a, "u74", 2, "u5", "attr.room", "hidden", "2", "68"));
		assertEquals("SUCCESS", ask(a, "u80", 2, "u67", "attr.room", "color"));
		b.await("u79", m -> arg(m, 2).equals("color"));
		assertEquals("ATTR_NOT_FOUND", ask(a, "u80", 2, "u67", "attr.room", "color"));
	}

	@Test
	void updateLevelRules() throws Exception
	{
		UpcClient a = client(), b = client(), c = client();
		String ida = ids.get(a);
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "lv.room", "_DIE_ON_EMPTY|false", "", ""));
		join(a, "lv.room", "");
		join(b, "lv.room", "");
		// b leaves out room messages, occupant counts and shared global attributes, keeps shared room attributes
		int levels = UpdateLevel.NON_ADMIN_MAX_UPDATE_LEVEL & ~UpdateLevel.OCCUPANT_COUNT.bit
				& ~UpdateLevel.OCCUPANT_SHARED_GLOBAL_ATTRIBUTES.bit & ~UpdateLevel.ROOM_MESSAGES.bit;
		b.send("u64", "lv.room", String.valueOf(levels));
		// The new levels come back to b as its _UL attribute holding the same number.
		b.await("u8", m -> arg(m, 3).equals("_UL") && arg(m, 4).equals(String.valueOf(levels)));
		assertEquals("SUCCESS", ask(a, "u74", 2, "u5", "lv.room", "t", "1", "4"));
		assertEquals("SUCCESS", ask(a, "u80", 2, "u67", "lv.room", "t"));
		b.await("u79", m -> arg(m, 2).equals("t"));
		// g has no room scope and r is scoped to lv.room; b should see r set and removed but
		// neither change to g.
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ida, "", "g", "1", "", "4"));
		assertEquals("SUCCESS", ask(a, "u73", 5, "u3", ida, "", "r", "1", "lv.room", "4"));
		b.await("u8", m -> arg(m, 3).equals("r"));
		assertEquals("SUCCESS", ask(a, "u82", 5, "u69", ida, "", "r", "lv.room"));
		b.await("u81", m -> arg(m, 3).equals("r"));
		assertEquals("SUCCESS", ask(a, "u82", 5, "u69", ida, "", "g", ""));
		// c's join raises the count to 3: a gets u131 with 3, b does not.
		join(c, "lv.room", "");
		assertEquals("3", arg(a.await("u131", m -> arg(m, 1).equals("3")), 1));
		assertNull(b.poll("u8", m -> arg(m, 3).equals("g"), 300));
		assertNull(b.poll("u81", m -> arg(m, 3).equals("g"), 100));
		assertNull(b.poll("u131", m -> arg(m, 1).equals("3"), 100));
		// an observer's login bit (not the occupant's) joins the account attributes of the new observer
		ObservedRoomUpdate update = new ObservedRoomUpdate("7", "bob", "lv.room", "g|1|4", "", "acc|3|4", "");
		int shared = UpdateLevel.OBSERVER_SHARED_GLOBAL_ATTRIBUTES.bit;
		// With the observer bit both strings are joined into "g|1|4|acc|3|4"; with only the
		// occupant bit just "g|1|4" remains.
		assertEquals("g|1|4|acc|3|4", arg(update.buildMessage(levels(shared | UpdateLevel.OBSERVER_LOGIN_LOGOFF.bit)), 3));
		assertEquals("g|1|4", arg(update.buildMessage(levels(shared | UpdateLevel.OCCUPANT_LOGIN_LOGOFF.bit)), 3));
	}

	private static LocalClient levels(int levels)
	{
		// An anonymous LocalClient that reports the same mask for every room.
		return new LocalClient()
		{
			@Override
			public Integer getUpdateLevels(String roomId)
			{
				return levels;
			}
		};
	}

	@Test
	void clientListsSnapshotsAndObservation() throws Exception
	{
		UpcClient a = client(), b = client();
		String idb = ids.get(b);
		// u34 carries a number in argument 1, at least 2 with a and b connected, and is followed
		// by a u75 status.
		a.send("u18", "c1");
		assertTrue(Integer.parseInt(arg(a.await("u34"), 1)) >= 2);
		assertEquals("SUCCESS", arg(a.await("u75"), 1));
		a.send("u91", "c2");
		// Wrapping the list and the id in pipes makes the match whole: id 1 would otherwise match
		// inside 12.
		assertTrue(("|" + arg(a.await("u101"), 1) + "|").contains("|" + idb + "|"));
		// While watching, a gets u102 when c connects and u103 when it disconnects, until u93.
		a.send("u92", "c3");
		assertEquals("SUCCESS", arg(a.await("u107"), 0));
		UpcClient c = client();
		assertEquals(ids.get(c), arg(a.await("u102"), 0));
		c.close();
		assertEquals(ids.get(c), arg(a.await("u103"), 0));
		a.send("u93");
		assertEquals("SUCCESS", arg(a.await("u108"), 0));
		// u94 for b gives b's snapshot as u104 with b's id in argument 1, then the u115 status.
		assertEquals("SUCCESS", ask(a, "u115", 2, "u94", "c4", idb));
		assertEquals(idb, arg(a.await("u104"), 1));
		assertEquals("CLIENT_NOT_FOUND", ask(a, "u115", 2, "u94", "c5", "999999"));
		// While a observes b, b's attribute change reaches a as u8; u96 ends it.
		assertEquals("SUCCESS", ask(a, "u105", 1, "u95", idb));
		a.await("u119");
		assertEquals("SUCCESS", ask(b, "u73", 5, "u3", idb, "", "mood", "ok", "", "2"));
		a.await("u8", m -> arg(m, 3).equals("mood"));
		assertEquals("SUCCESS", ask(a, "u106", 1, "u96", idb));
		a.await("u120");
		// u19 answers u50 with a positive number in argument 0.
		a.send("u19");
		assertTrue(Long.parseLong(arg(a.await("u50"), 0)) > 0);
	}

	@Test
	void watchingClientsNeedsClientListAccess() throws Exception
	{
		// The replace must match the shipped rule text exactly; the client never logs in, so a
		// rule allowing only USER refuses it.
		try (TestServer s = TestServer.start(xml -> xml.replace("CLIENTLIST_ACCESS</action><roles>ALL", "CLIENTLIST_ACCESS</action><roles>USER"));
				UpcClient a = s.connect())
		{
			a.hello();
			a.send("u92", "c");
			assertEquals("PERMISSION_DENIED", arg(a.await("u107"), 0));
		}
	}

	@Test
	void emptyDieOnEmptyRoomsAreRemovedOnceOld() throws Exception
	{
		UpcClient a = client(), w = client();
		// aged.die should go; aged.keep has _DIE_ON_EMPTY false, and aged.busy holds a.
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "aged.die", "_DIE_ON_EMPTY|true", "", ""));
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "aged.keep", "_DIE_ON_EMPTY|false", "", ""));
		assertEquals("SUCCESS", ask(a, "u32", 1, "u24", "aged.busy", "_DIE_ON_EMPTY|true", "", ""));
		join(a, "aged.busy", "");
		assertEquals("SUCCESS", ask(w, "u42", 2, "u26", "aged", "false"));
		// probe's age method ages these rooms and runs the cleanup; only aged.die is removed, so w
		// gets one u40 and nothing more in 500 ms.
		w.send("u71", "probe", "age");
		assertEquals("aged.die", arg(w.await("u40"), 0));
		assertNull(w.poll("u40", m -> true, 500));
	}

	/**
	 * The server runs EmptyRoomCleanupTask once a minute and removes rooms older than five
	 * minutes; this server module lets the test age the "aged.*" rooms and run the task at once.
	 */
	public static class AgeRooms implements Module
	{
		public boolean init(ModuleContext context)
		{
			return true;
		}

		public void shutdown()
		{
		}

		public void age(Message message, Client client) throws Exception
		{
			// creationTime is private, so reflection moves it back six minutes, 6 * 60000 ms, past
			// the five-minute age.
			Field created = LocalRoom.class.getDeclaredField("creationTime");
			created.setAccessible(true);
			Map<String, LocalRoom> rooms = new HashMap<String, LocalRoom>();
			// Only rooms under qualifier aged are aged and handed to the task, so other tests'
			// rooms are left alone.
			for (Object r : Union.getInstance().getServer().getRooms("aged"))
			{
				created.setLong(r, created.getLong(r) - 6 * 60000);
				rooms.put(((LocalRoom) r).getQualifiedID(), (LocalRoom) r);
			}
			// Run at once on that map instead of waiting for the server's minute.
			new EmptyRoomCleanupTask(rooms).execute();
		}

		/** Makes the room attribute "fixed" of attr.room server-only, as a module may. */
		public void serverOnly(Message message, Client client) throws Exception
		{
			// Reached through u71 with method serverOnly; afterwards the test's u5 on fixed
			// answers SERVER_ONLY.
			Union.getInstance().getServer().getLocalRoom("attr.room").getAttribute("fixed")
					.setFlags(Attribute.FLAG_SERVER_ONLY | Attribute.FLAG_SHARED);
		}
	}
}
