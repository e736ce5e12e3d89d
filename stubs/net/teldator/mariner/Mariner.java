// Small stand-in replacement of the unavailable admin client library (net.teldator.mariner),
// written from its callers (core/admin/AdminCommandClient) only.
package net.teldator.mariner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCParser;

/**
 * XML-socket connection to a Union server: frames are UPC messages ended by one 0x00 byte.
 * After open() it sends the u65 hello and dispatches "READY" when the server sends u63.
 */
public class Mariner
{
	private final Listeners listeners = new Listeners();
	private final MessageManager messageManager = new MessageManager();
	private volatile Socket socket;
	private volatile boolean closed;

	public void addEventListener(String type, Object listener, String methodName)
	{
		listeners.add(type, listener, methodName);
	}

	public void removeEventListener(String type, Object listener, String methodName)
	{
		listeners.remove(type, listener, methodName);
	}

	public MessageManager getMessageManager()
	{
		return messageManager;
	}

	/** Connects, starts the (non-daemon) reader thread and sends the hello. */
	public void open(String host, int port)
	{
		try
		{
			socket = new Socket(host, port);
		}
		catch (IOException e)
		{
			System.out.println("Could not connect to [" + host + ":" + port + "]: " + e);
			return;
		}
		new Thread(new Reader(), "Mariner-reader").start();
		messageManager.sendUPC("u65", "Mariner", "ua", "1.10.3");
	}

	public void close()
	{
		closed = true;
		try { if (socket != null) socket.close(); } catch (IOException ignored) { }
	}

	/** The reader thread: splits incoming bytes at 0x00 into frames and handles each frame. */
	private class Reader implements Runnable
	{
		public void run()
		{
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try
			{
				InputStream in = socket.getInputStream();
				for (int n; (n = in.read(buf)) != -1; )
				{
					for (int i = 0; i < n; i++)
					{
						if (buf[i] != 0) { frame.write(buf[i]); continue; }
						String text = frame.toString(StandardCharsets.UTF_8).trim();
						frame.reset();
						if (!text.isEmpty()) received(text);
					}
				}
			}
			catch (IOException e)
			{
				if (!closed) System.out.println("Connection lost: " + e);
			}
		}
	}

	private void received(String text)
	{
		UPCMessage msg;
		try
		{
			msg = UPCParser.parse(text);
		}
		catch (Exception e)
		{
			System.out.println("Ignored unparseable frame [" + text + "]");
			return;
		}
		if ("u63".equals(msg.getMethod())) listeners.dispatch("READY", new MarinerEvent());
		messageManager.listeners.dispatch(msg.getMethod(), new MessageEvent(msg));
	}

	/** Sends UPC messages and dispatches received ones by UPC id to listeners. */
	public class MessageManager
	{
		private final Listeners listeners = new Listeners();

		public void addEventListener(String upcId, Object listener, String methodName)
		{
			listeners.add(upcId, listener, methodName);
		}

		public void removeEventListener(String upcId, Object listener, String methodName)
		{
			listeners.remove(upcId, listener, methodName);
		}

		/** Writes {@code <U><M>id</M><L><A>arg</A>…</L></U>} and a 0x00 byte. */
		public void sendUPC(String id, String... args)
		{
			UPCMessage msg = new UPCMessage(id);
			for (String arg : args == null ? new String[0] : args)
			{
				String a = arg == null ? "" : arg;
				msg.addArg(a, a.indexOf('<') >= 0 || a.indexOf('&') >= 0);
			}
			byte[] body = msg.toString().getBytes(StandardCharsets.UTF_8);
			try
			{
				OutputStream out = socket.getOutputStream();
				synchronized (this)
				{
					out.write(body);
					out.write(0);
					out.flush();
				}
			}
			catch (IOException e)
			{
				System.out.println("Could not send UPC [" + id + "]: " + e);
			}
			catch (NullPointerException e)
			{
				System.out.println("Could not send UPC [" + id + "]: " + e);
			}
		}
	}

	/** Listeners registered as (object, method name) per event type. */
	private static final class Listeners
	{
		private final Map<String, List<Object[]>> byType = new ConcurrentHashMap<>();

		void add(String type, Object listener, String methodName)
		{
			byType.putIfAbsent(type, new CopyOnWriteArrayList<Object[]>());
			byType.get(type).add(new Object[] { listener, methodName });
		}

		void remove(String type, Object listener, String methodName)
		{
			List<Object[]> list = byType.get(type);
			if (list == null) return;
			Iterator<Object[]> it = list.iterator();
			while (it.hasNext())
			{
				Object[] e = it.next();
				if (e[0] == listener && e[1].equals(methodName)) list.remove(e);
			}
		}

		/** Calls each listener's method of that name taking one parameter the event fits. */
		void dispatch(String type, MarinerEvent event)
		{
			List<Object[]> list = byType.get(type);
			if (list == null) return;
			Iterator<Object[]> it = list.iterator();
			while (it.hasNext())
			{
				Object[] e = it.next();
				Method target = null;
				for (Method m : e[0].getClass().getMethods())
				{
					if (m.getName().equals(e[1]) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) target = m;
				}
				if (target == null)
				{
					System.out.println("No method [" + e[1] + "(event)] on listener " + e[0]);
					continue;
				}
				try
				{
					target.invoke(e[0], event);
				}
				catch (InvocationTargetException ex)
				{
					ex.getCause().printStackTrace();
				}
				catch (IllegalAccessException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
