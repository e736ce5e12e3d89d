package net.teldator.union;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCParser;

/**
 * A client of the XML socket protocol: frames are UPC messages ended by one 0x00 byte.
 * Received messages are kept until a test takes them with await.
 */
public class UpcClient implements AutoCloseable
{
	private final Socket socket;
	private final OutputStream out;
	private final List<UPCMessage> received = new ArrayList<UPCMessage>();
	private volatile boolean closed;

	public UpcClient(int port) throws IOException
	{
		this(new Socket("127.0.0.1", port));
	}

	public UpcClient(Socket socket) throws IOException
	{
		this.socket = socket;
		out = socket.getOutputStream();
		Thread t = new Thread(this::read, "UpcClient");
		t.setDaemon(true);
		t.start();
	}

	/** Sends the u65 hello and waits for u63; returns the u66 answer. */
	public UPCMessage hello() throws Exception
	{
		send("u65", "Test", "ua", "1.10.3");
		UPCMessage u66 = await("u66");
		await("u63");
		return u66;
	}

	public void send(String id, String... args) throws IOException
	{
		UPCMessage m = new UPCMessage(id);
		for (String a : args)
			m.addArg(a, a.contains("<") || a.contains("&"));
		sendRaw(m.toString() + "\0");
	}

	public void sendRaw(String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Takes the first message with this id, waiting up to 10 seconds; fails if none comes. */
	public UPCMessage await(String id) throws Exception
	{
		return await(id, m -> true);
	}

	public UPCMessage await(String id, Predicate<UPCMessage> match) throws Exception
	{
		UPCMessage m = poll(id, match, 10000);
		if (m == null)
			throw new AssertionError("no " + id + " received; got " + received);
		return m;
	}

	/** Takes the first message with this id within ms milliseconds, or returns null. */
	public synchronized UPCMessage poll(String id, Predicate<UPCMessage> match, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			for (Iterator<UPCMessage> i = received.iterator(); i.hasNext();)
			{
				UPCMessage m = i.next();
				if (m.getMethod().equals(id) && match.test(m))
				{
					i.remove();
					return m;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0 || closed)
				return null;
			wait(left);
		}
	}

	/** Waits up to 10 seconds for the server to close the connection. */
	public synchronized boolean awaitClosed() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!closed && System.currentTimeMillis() < end)
			wait(end - System.currentTimeMillis());
		return closed;
	}

	private void read()
	{
		try
		{
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				if (b != 0)
				{
					frame.write(b);
					continue;
				}
				UPCMessage m = UPCParser.parse(frame.toString("UTF-8").trim());
				frame.reset();
				synchronized (this)
				{
					received.add(m);
					notifyAll();
				}
			}
		}
		catch (Exception e)
		{
			// the connection ended
		}
		synchronized (this)
		{
			closed = true;
			notifyAll();
		}
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
