package net.teldator.union;

import static net.teldator.union.ModulesTest.module;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shipped limit modules: MaxClients and MaxConcurrentConnection on one server (clients come
 * from two loopback addresses), MaxRooms and ServerStatsServerModule on another.
 */
public class ModuleLimitsTest
{
	static TestServer connections;
	static TestServer rooms;

	@BeforeAll
	static void start() throws Exception
	{
		connections = TestServer.start(xml -> xml.replace("</union>", "<modules>"
				+ module("clients", "class", "net.teldator.union.module.MaxClients", "maxClients", "3")
				+ module("negative", "class", "net.teldator.union.module.MaxClients", "maxClients", "-1")
				+ module("perAddress", "class", "net.teldator.union.module.MaxConcurrentConnection", "maxConcurrent", "2")
				+ "</modules></union>"));
		rooms = TestServer.start(xml -> xml.replace("</union>", "<modules>"
				+ module("rooms", "class", "net.teldator.union.module.MaxRooms", "maxRooms", "2")
				+ module("stats", "class", "net.teldator.union.servermodule.ServerStatsServerModule", "interval", "1")
				+ module("noInterval", "class", "net.teldator.union.servermodule.ServerStatsServerModule")
				+ "</modules></union>"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		connections.close();
		rooms.close();
	}

	/**
	 * Connects from the given loopback address and sends the hello; true if it is answered, false
	 * if the server refuses the connection. One at a time: the server counts a connection when it
	 * opens.
	 */
	static boolean accepted(String from) throws Exception
	{
		UpcClient c = new UpcClient(new Socket("127.0.0.1", connections.port, InetAddress.getByName(from), 0));
		open.add(c);
		c.send("u65", "Test", "ua", "1.10.3");
		if (c.poll("u66", m -> true, 10000) != null)
			return true;
		assertTrue(c.awaitClosed());
		open.remove(c);
		return false;
	}

	static final List<UpcClient> open = new ArrayList<UpcClient>();

	@Test
	void maxConcurrentPerAddressAndMaxClients() throws Exception
	{
		try
		{
			// policy-file requests end without a client: once closed they no longer count
			for (int i = 0; i < 2; i++)
				ClientGatewaysTest.raw(connections.port, "<policy-file-request/>\0".getBytes());
			boolean first = false;
			for (long end = System.currentTimeMillis() + 10000; !first && System.currentTimeMillis() < end;)
				first = accepted("127.0.0.1");
			assertTrue(first);
			assertTrue(accepted("127.0.0.1"));
			// a third connection from 127.0.0.1: MaxConcurrentConnection refuses (2 clients < 3)
			assertFalse(accepted("127.0.0.1"));
			assertTrue(accepted("127.0.0.2"));
			// the server holds 3 clients: MaxClients refuses, though 127.0.0.2 has only one
			assertFalse(accepted("127.0.0.2"));
			// once the first client has gone, 127.0.0.1 may connect again
			open.get(0).close();
			boolean again = false;
			for (long end = System.currentTimeMillis() + 10000; !again && System.currentTimeMillis() < end;)
				again = accepted("127.0.0.1");
			assertTrue(again);
		}
		finally
		{
			for (UpcClient c : open)
				c.close();
		}
		assertTrue(connections.log().contains("Attribute [MAX_CLIENTS] for MaxClients module must be an integer greater than or equal to 0."));
		assertTrue(connections.log().contains("Could not create module [negative]"));
	}

	@Test
	void maxRoomsRefusesCreatePastLimit() throws Exception
	{
		try (UpcClient c = rooms.connect())
		{
			c.hello();
			c.send("u24", "r1", "", "", "");
			assertEquals("SUCCESS", c.await("u32").getArgText(1));
			c.send("u24", "r2", "", "", "");
			assertEquals("SUCCESS", c.await("u32").getArgText(1));
			c.send("u24", "r3", "", "", "");
			assertEquals("ERROR", c.await("u32").getArgText(1));
		}
		assertTrue(rooms.log().contains("Create Request for Room [r3] was canceled by an Event Listener."));
	}

	@Test
	void serverStatsLogsEveryIntervalAndNeedsInterval() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (rooms.log().split("SERVER STATS", -1).length < 3 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(rooms.log().split("SERVER STATS", -1).length >= 3, "two stats blocks within 10 s");
		assertTrue(rooms.log().contains("Memory Usage ["));
		assertTrue(rooms.log().contains("Given INTERVAL attribute [null] for ServerStatsServerModule was not an integer."));
		assertTrue(rooms.log().contains("Could not create module [noInterval]"));
	}
}
