/*
 * Starts three cluster nodes once, in a fixed order, each with its own gateway port and temp
 * database, and shares them through static fields across tests run by @Order. The helpers poll
 * admin or client requests every 200 ms for up to 10 s, because cluster state reaches the other
 * nodes asynchronously. Later tests rely on earlier ones: order 5 shuts C down and order 6 closes
 * B, so the node lists in the last test are empty.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.teldator.union.core.upc.UPCMessage;

/**
 * The cluster, with three nodes started as the README says: B lists A (and is started first,
 * so it retries) and A lists B, C lists A and B. A carries an affinity. Each node has its own database (the
 * stand-ins of clients from other nodes log in to accounts).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ClusterTest
{
	/**
	 * Set once in start() and read by every test; IDs come from each node's own log.
	 */
	static TestServer a, b, c;
	static String idA, idB, idC;

	/**
	 * Replaces the closing union tag with a persistence datasource and a cluster section; gateway
	 * is this node's own cluster port, and nodes are the peers it dials, retried every 1 s for 30
	 * s. Example: cluster(xml, "", 5000, 6000) yields one node entry with port 6000 and gateway
	 * port 5000.
	 */
	static String cluster(String xml, String extra, int gateway, int... nodes)
	{
		StringBuilder n = new StringBuilder();
		for (int p : nodes)
			n.append("<node><ip>127.0.0.1</ip><port>").append(p).append("</port></node>");
		return xml.replace("</union>", "<persistence><datasource id=\"union\"/></persistence><cluster>" + extra
				+ "<gateway><ip>127.0.0.1</ip><port>" + gateway
				+ "</port></gateway><nodes><retry-interval>1</retry-interval><retry-duration>30</retry-duration>"
				+ n + "</nodes></cluster></union>");
	}

	static String nodeId(TestServer s) throws Exception
	{
		String log = s.log();
		// 23 is the length of "This node assigned ID [", so i lands on the first character of the
		// ID, which runs up to the next ']'.
		int i = log.indexOf("This node assigned ID [") + 23;
		return log.substring(i, log.indexOf(']', i));
	}

	@BeforeAll
	static void start() throws Exception
	{
		// All ports are picked before any node starts, because each config must name the others'
		// gateway ports.
		int gwA = TestServer.freePort(), gwB = TestServer.freePort(), gwC = TestServer.freePort();
		// B lists only A, which is not up yet, so waiting for the retry line proves B is retrying
		// before A appears.
		b = start(xml -> cluster(xml, "", gwB, gwA));
		assertTrue(b.awaitLog("Retry in [1] seconds"));
		a = start(xml -> cluster(xml,
				"<affinity><address>a.example.org</address><duration>30</duration></affinity>", gwA, gwB));
		// C lists both A and B, so it opens two node connections; order 5 shuts C down with both
		// open.
		c = start(xml -> cluster(xml, "", gwC, gwA, gwB));
		idA = nodeId(a);
		idB = nodeId(b);
		idC = nodeId(c);
	}

	static TestServer start(UnaryOperator<String> config) throws Exception
	{
		// Uses PersistenceTest.start so each node gets its own directory and database.
		return PersistenceTest.start(Files.createTempDirectory("union"), config);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Closes in reverse start order; the null check covers a start() that failed part way.
		for (TestServer s : new TestServer[] {c, b, a})
			if (s != null)
				s.close();
	}

	static UpcClient client(TestServer s) throws Exception
	{
		UpcClient u = s.connect();
		u.hello();
		return u;
	}

	/** Polls (up to 10 s) an admin u165 until the node list matches. */
	static boolean nodes(TestServer s, Predicate<String> match) throws Exception
	{
		try (UpcClient admin = new UpcClient(s.adminPort))
		{
			admin.hello();
			admin.send("a1", "password");
			assertEquals("SUCCESS", admin.await("a2").getArgText(0));
			// The loop sleeps 200 ms after each miss until 10 s have passed.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200))
			{
				admin.send("u165", "n");
				// Argument 1 of the u166 reply carries the node list text the predicate is tested
				// against.
				if (match.test(admin.await("u166").getArgText(1)))
					return true;
			}
			return false;
		}
	}

	/** Polls (up to 10 s) u21 until the room list matches. */
	static boolean rooms(UpcClient u, Predicate<String> match) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			u.send("u21", "r", "", "true");
			UPCMessage m = u.await("u38");
			StringBuilder s = new StringBuilder();
			// Arguments from index 3 come in pairs joined by a dot, each followed by a space; e.g.
			// "cl" and "one" give "cl.one ", so predicates can test contains("cl.one").
			for (int i = 3; i < m.argSize(); i += 2)
				s.append(m.getArgText(i)).append('.').append(m.getArgText(i + 1)).append(' ');
			if (match.test(s.toString()))
				return true;
		}
		return false;
	}

	/** Polls (up to 10 s) a request until argument arg of its reply (with a request id) equals value. */
	static boolean polls(UpcClient u, String value, int arg, String reply, String id, String... args) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			u.send(id, args);
			// The filter skips replies whose first argument is empty, so only replies carrying the
			// request id are compared.
			if (value.equals(u.await(reply, m -> !m.getArgText(0).isEmpty()).getArgText(arg)))
				return true;
		}
		return false;
	}

	static void create(UpcClient u, String room, String settings) throws Exception
	{
		// Every room made here is master-slave and does not die when empty; extra settings must
		// start with "|" to extend the list.
		u.send("u24", room, "_CLUSTER_TYPE|MASTER-SLAVE|_DIE_ON_EMPTY|false" + settings, "", "");
		assertEquals("SUCCESS", u.await("u32").getArgText(1));
	}

	@Test
	@Order(1)
	void nodesJoinAfterRetryAndListEachOther() throws Exception
	{
		assertTrue(a.awaitLog("Node [" + idB + "] added to the cluster."));
		assertTrue(b.awaitLog("Node [" + idA + "] added to the cluster."));
		// A and B list each other: the node with the lower ID closes the second connection
		assertTrue((idA.compareTo(idB) < 0 ? a : b).awaitLog("already connected to the server. Disconnecting node."));
		// A must see both peers; B's list must hold the others but never itself.
		assertTrue(nodes(a, n -> n.contains(idB) && n.contains(idC)));
		assertTrue(nodes(b, n -> n.contains(idA) && n.contains(idC) && !n.contains(idB)));
		// Closing the duplicate connection must not be reported as a node removal.
		assertFalse(a.log().contains("removed from the cluster") || b.log().contains("removed from the cluster"));
	}

	@Test
	@Order(2)
	void masterRoomIsMirroredAndRemoved() throws Exception
	{
		try (UpcClient ua = client(a); UpcClient ub = client(b))
		{
			create(ua, "cl.one", "");
			ua.send("u24", "cl.local", "", "", "");
			assertEquals("SUCCESS", ua.await("u32").getArgText(1));
			// Creating cl.one again on its own node is refused with ROOM_EXISTS.
			ua.send("u24", "cl.one", "_CLUSTER_TYPE|MASTER-SLAVE", "", "");
			assertEquals("ROOM_EXISTS", ua.await("u32").getArgText(1));
			// Only the master-slave room reaches B; cl.local, created without a cluster type,
			// stays on A.
			assertTrue(rooms(ub, r -> r.contains("cl.one") && !r.contains("cl.local")));
			ua.send("u25", "cl.one", "");
			assertEquals("SUCCESS", ua.await("u33").getArgText(1));
			assertTrue(rooms(ub, r -> !r.contains("cl.one")));
		}
	}

	@Test
	@Order(3)
	void roomAttributesCrossNodes() throws Exception
	{
		try (UpcClient ua = client(a); UpcClient ub = client(b))
		{
			create(ua, "cl.two", "|CLUSTER_SYNC_ROOM|false");
			assertTrue(rooms(ub, r -> r.contains("cl.two")));
			ua.send("u4", "cl.two", "");
			ub.send("u4", "cl.two", "");
			assertEquals("SUCCESS", ua.await("u72").getArgText(1));
			assertEquals("SUCCESS", ub.await("u72").getArgText(1));
			ua.send("u5", "cl.two", "topic", "cats", "4");
			// The filter on the attribute name skips other u9 updates, such as those for
			// attributes set by the room itself.
			assertEquals("cats", ub.await("u9", m -> m.getArgText(2).equals("topic")).getArgText(3));
			ub.send("u5", "cl.two", "score", "7", "4");
			assertEquals("7", ua.await("u9", m -> m.getArgText(2).equals("score")).getArgText(3));
			ua.send("u67", "cl.two", "topic");
			assertEquals("SUCCESS", ua.await("u80").getArgText(2));
			// Deleting the attribute on A with u67 reaches B as u79 for the same name.
			ub.await("u79", m -> m.getArgText(2).equals("topic"));
		}
	}

	@Test
	@Order(4)
	void clientsAppearOnTheOtherNodes() throws Exception
	{
		try (UpcClient ua = client(a); UpcClient ub = client(b); UpcClient uc = client(c))
		{
			UpcClient[] all = {ua, ub, uc};
			String[] users = {"amy", "bob", "cid"};
			for (UpcClient u : all)
				for (String user : users)
				{
					// Each node has its own database, so every account is created on all three
					// nodes.
					u.send("u11", user, "");
					assertEquals("SUCCESS", u.await("u47").getArgText(1));
				}
			create(ua, "cl.sync", "|CLUSTER_SYNC_ROOM|true");
			assertTrue(rooms(ub, r -> r.contains("cl.sync")) && rooms(uc, r -> r.contains("cl.sync")));
			// A wrong password on B is refused before the correct logins below.
			ub.send("u14", "bob", "wrong");
			assertEquals("AUTHORIZATION_FAILED", ub.await("u49").getArgText(1));
			for (int i = 0; i < 3; i++)
			{
				all[i].send("u14", users[i], "");
				assertEquals("SUCCESS", all[i].await("u49").getArgText(1));
			}
			ua.send("u4", "cl.sync", "");
			uc.send("u4", "cl.sync", "");
			// A sees cid, who joined on node C.
			ua.await("u36", m -> m.getArgText(2).equals("cid"));
			ub.send("u4", "cl.sync", "");
			ua.await("u36", m -> m.getArgText(2).equals("bob"));
			uc.await("u36", m -> m.getArgText(2).equals("bob"));
			for (UpcClient u : all)
				assertTrue(polls(u, "3", 2, "u54", "u55", "s", "cl.sync", ""));
			// B leaves the room, so A and C get u37 and every count drops to 2.
			ub.send("u10", "cl.sync", "");
			ua.await("u37");
			uc.await("u37");
			for (UpcClient u : all)
				assertTrue(polls(u, "2", 2, "u54", "u55", "s", "cl.sync", ""));
			// Removing the room shuts the stand-ins down on every node: one client each is left.
			ua.send("u25", "cl.sync", "");
			assertEquals("SUCCESS", ua.await("u33").getArgText(1));
			for (UpcClient u : all)
				assertTrue(polls(u, "1", 1, "u34", "u18", "k"));
		}
	}

	@Test
	@Order(4)
	void affinityIsSentAndNeedsADuration() throws Exception
	{
		try (UpcClient ua = a.connect(); UpcClient ub = b.connect())
		{
			// The hello reply carries the affinity address and duration in arguments 4 and 5; B
			// has no affinity and sends an empty address.
			UPCMessage h = ua.hello();
			assertEquals("a.example.org", h.getArgText(4));
			assertEquals("30", h.getArgText(5));
			assertEquals("", ub.hello().getArgText(4));
		}
		// A configured affinity without a duration stops the server from starting.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> TestServer.start(xml -> xml.replace("</union>",
				"<cluster><affinity><address>a.example.org</address></affinity></cluster></union>")));
		assertTrue(e.getMessage().contains("the duration was not set"));
	}

	@Test
	@Order(5)
	void nodeWithTwoConnectionsShutsDownCleanly() throws Exception
	{
		// The a5 admin request shuts down C, which holds node connections to both A and B.
		try (UpcClient admin = new UpcClient(c.adminPort))
		{
			admin.hello();
			admin.send("a1", "password");
			admin.await("a2");
			admin.send("a5");
			assertTrue(c.awaitExit());
		}
		assertTrue(c.log().contains("UNION SHUTDOWN"));
		// Closing two node connections during shutdown must not raise a
		// ConcurrentModificationException.
		assertFalse(c.log().contains("ConcurrentModificationException"));
		// A and B both drop C from their node lists.
		assertTrue(nodes(a, n -> !n.contains(idC)));
		assertTrue(nodes(b, n -> !n.contains(idC)));
	}

	@Test
	@Order(6)
	void stoppedNodeIsRemovedWithItsSlaveRooms() throws Exception
	{
		try (UpcClient ua = client(a); UpcClient ub = client(b))
		{
			// cl.bee's master is on B, so A holds only a mirrored copy.
			create(ub, "cl.bee", "");
			assertTrue(rooms(ua, r -> r.contains("cl.bee")));
			// Closing B makes A log B's removal and drop the rooms mirrored from B.
			b.close();
			assertTrue(a.awaitLog("Node [" + idB + "] removed from the cluster."));
			assertTrue(rooms(ua, r -> !r.contains("cl.bee")));
			// With C and B gone, A's node list is empty.
			assertTrue(nodes(a, String::isEmpty));
		}
	}
}
