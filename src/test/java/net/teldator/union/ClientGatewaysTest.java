/*
 * Starts one server whose configured gateways gain four more (flash:io, TCP with an allowed
 * origin, a gateway named by class, and SecureTCP with a keystore made by keytool), and talks to
 * them over raw sockets. The helpers build the bytes by hand: HTTP requests, masked WebSocket
 * frames, and header reads that stop exactly at the blank line, so each test checks the exact wire
 * format the server sends back. Servers with a different configuration, or whose start must fail,
 * are built inside the test that needs them and closed by try-with-resources.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.teldator.union.core.upc.UPCMessage;

/** Every way a client reaches the server: the gateways and wire protocols. */
public class ClientGatewaysTest
{
	/**
	 * A u65 hello with three arguments; the server accepts version 1.10.3, unlike 2.0.0 below.
	 */
	static final String HELLO = "<U><M>u65</M><L><A>Test</A><A>ua</A><A>1.10.3</A></L></U>";
	/**
	 * A u19 with no arguments; the server answers it with a u50, which the tests use as a round
	 * trip.
	 */
	static final String SYNC = "<U><M>u19</M><L></L></U>";
	static TestServer server;
	/**
	 * Ports of the extra gateways, each taken from TestServer.freePort before the configuration is
	 * written.
	 */
	static int flashPort, classPort, tlsPort, originPort;
	static Path keystore;

	@BeforeAll
	static void start() throws Exception
	{
		keystore = Files.createTempDirectory("ks").resolve("ks.jks");
		// keytool makes a fresh RSA key pair in a JKS file; the SecureTCP gateway loads it and the
		// TLS test trusts it.
		Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "union", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", keystore.toString(), "-storepass", "secret12", "-keypass", "secret12")
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor so that a full pipe cannot stall keytool;
		// an exit code of 0 means the keystore was written.
		kt.getInputStream().readAllBytes();
		assertEquals(0, kt.waitFor());
		flashPort = TestServer.freePort();
		classPort = TestServer.freePort();
		tlsPort = TestServer.freePort();
		originPort = TestServer.freePort();
		// a default charset other than UTF-8: the flash gateway's text stays UTF-8
		server = new TestServer(Files.createTempDirectory("union"), xml -> xml.replace("</gateways>",
				gateway("flash", "flash:io", flashPort, "")
				+ gateway("origin", "TCP", originPort, "<access_control_allow_origin>http://a.example</access_control_allow_origin>")
				+ gateway("byclass", "net.teldator.union.core.connection.xmlsocket.XmlSocketGateway", classPort, "")
				+ gateway("tls", "SecureTCP", tlsPort, "<keystore_file>" + keystore + "</keystore_file>"
						+ "<keystore_password>secret12</keystore_password>")
				+ "</gateways>")).start("-Dfile.encoding=ISO-8859-1");
	}

	static String gateway(String id, String type, int port, String extra)
	{
		return "<gateway id=\"" + id + "\" type=\"" + type + "\"><ip>127.0.0.1</ip><port>" + port + "</port>" + extra + "</gateway>";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** Sends bytes on a new connection and reads until the server closes it (at most 10 s). */
	static String raw(int port, byte[] request) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// If the server never closes the connection, the read fails after 10 s instead of
			// hanging the test.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request);
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String req(String body)
	{
		// Content-Length counts UTF-8 bytes rather than characters, so bodies with non-ASCII text
		// stay correctly framed.
		return "POST / HTTP/1.1\r\nHost: x\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	static String post(String body) throws Exception
	{
		return raw(server.port, req(body).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the hello and then a u19, and returns the first argument of the u50 answer; a
	 * non-empty result proves a full round trip on that gateway.
	 */
	static String upc(UpcClient c) throws Exception
	{
		c.hello();
		c.send("u19");
		return c.await("u50").getArgText(0);
	}

	@Test
	void invalidUpcFrameEndsSession() throws Exception
	{
		try (UpcClient c = server.connect())
		{
			c.hello();
			// The A element is never closed, so the frame is not well-formed XML, and the server
			// must close the connection.
			c.sendRaw("<U><M>u19</M><L><A>broken</L></U>\0");
			assertTrue(c.awaitClosed());
		}
	}

	@Test
	void policyFileOnSocketAndHttpIsReloaded() throws Exception
	{
		String policy = new String(Files.readAllBytes(server.dir.resolve("policy.xml")), StandardCharsets.UTF_8);
		// On a socket, the policy request gets the file followed by a NUL byte; over HTTP, the
		// same file is the response body.
		assertEquals(policy + "\0", raw(server.port, "<policy-file-request/>\0".getBytes()));
		String http = raw(server.port, "GET /crossdomain.xml HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
		assertTrue(http.startsWith("HTTP/1.1 200"));
		assertTrue(http.endsWith("\r\n\r\n" + policy));
		// Rewriting the file and then polling every 500 ms for up to 30 s checks that the server
		// reloads it without a restart.
		String changed = policy.replace("to-ports=\"*\"", "to-ports=\"" + server.port + "\"");
		Files.write(server.dir.resolve("policy.xml"), changed.getBytes(StandardCharsets.UTF_8));
		long end = System.currentTimeMillis() + 30000;
		while (!raw(server.port, "<policy-file-request/>\0".getBytes()).equals(changed + "\0"))
		{
			assertTrue(System.currentTimeMillis() < end, "policy file not reloaded");
			Thread.sleep(500);
		}
	}

	@Test
	void httpPollingSession() throws Exception
	{
		// mode=d with rid 0 and an empty sid opens a session; the second argument of the u66
		// answer is the session id.
		String d = post("mode=d&rid=0&sid=&data=" + URLEncoder.encode(HELLO, "UTF-8"));
		Matcher m = Pattern.compile("<M>u66</M><L><A>.*?</A><A>([^<]+)</A>").matcher(d);
		assertTrue(m.find(), d);
		String sid = m.group(1);
		String polled = "";
		// Polls with rids 1 to 4 until u63 arrives; the collected answers must include the u29.
		for (int rid = 1; rid < 5 && !polled.contains("<M>u63</M>"); rid++)
			polled += post("mode=c&rid=" + rid + "&sid=" + sid);
		assertTrue(polled.contains("<M>u29</M>"), polled);
		// mode=s sends a message, and its answer arrives on the next poll as a u50.
		assertTrue(post("mode=s&rid=5&sid=" + sid + "&data=" + URLEncoder.encode(SYNC, "UTF-8")).startsWith("HTTP/1.1 200 OK"));
		assertTrue(post("mode=c&rid=6&sid=" + sid).contains("<M>u50</M>"));
		// a poll repeated with its rid (its answer lost) gets the same messages again
		assertTrue(post("mode=c&rid=6&sid=" + sid).contains("<M>u50</M>"));
		// A poll for an unknown session id gets a u85.
		assertTrue(post("mode=c&rid=1&sid=nosuchsession").endsWith("<U><M>u85</M><L></L></U>"));
		// a second request on a kept-alive connection, behind a poll that waits
		assertTrue(raw(server.port, (req("mode=c&rid=7&sid=" + sid) + req("mode=c&rid=1&sid=nosuchsession")).getBytes())
				.endsWith("<U><M>u85</M><L></L></U>"));
	}

	@Test
	void orbiterPageIsServed() throws Exception
	{
		String page = new String(Files.readAllBytes(server.dir.resolve("OrbiterComm.html")), StandardCharsets.UTF_8);
		String http = raw(server.port, "GET /orbiter HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
		assertTrue(http.startsWith("HTTP/1.1 200"));
		assertTrue(http.endsWith("\r\n\r\n" + page));
	}

	/**
	 * Builds a client-to-server text frame: 0x81 is the final-fragment bit plus the text opcode,
	 * the length byte has the mask bit 0x80 set, and each payload byte is XORed with a fixed
	 * four-byte mask. Lengths up to 125 fit in the length byte, 126 adds a 16-bit length and 127
	 * adds a 64-bit one, so 200 bytes gives 0xFE then 0x00C8, and 70000 gives 0xFF then eight
	 * length bytes.
	 */
	static byte[] maskedFrame(String text)
	{
		byte[] p = text.getBytes(StandardCharsets.UTF_8);
		byte[] mask = {1, 2, 3, 4};
		// The 14 extra bytes cover the largest header: two fixed bytes, eight length bytes and
		// four mask bytes.
		ByteBuffer b = ByteBuffer.allocate(p.length + 14).put((byte) 0x81);
		if (p.length > 65535)
			b.put((byte) (0x80 | 127)).putLong(p.length);
		else if (p.length > 125)
			b.put((byte) (0x80 | 126)).putShort((short) p.length);
		else
			b.put((byte) (0x80 | p.length));
		b.put(mask);
		// Byte i is XORed with mask[i % 4], so the fifth byte reuses mask[0].
		for (int i = 0; i < p.length; i++)
			b.put((byte) (p[i] ^ mask[i % 4]));
		// Trims the buffer to what was written, dropping the header room that was not used.
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	/** Reads the HTTP response header up to the blank line. */
	static String header(DataInputStream in) throws Exception
	{
		// Reads one byte at a time so that nothing past the blank line is consumed; the frames or
		// challenge bytes that follow stay in the stream for the caller.
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		while (!h.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			h.write(in.readByte());
		return h.toString("ISO-8859-1");
	}

	/** Reads server text frames until one holds the given UPC id. */
	static String awaitFrame(DataInputStream in, String id) throws Exception
	{
		while (true)
		{
			// Each server frame must be a single unmasked text frame, so the first byte is 0x81
			// and the payload is read as is.
			assertEquals(0x81, in.readUnsignedByte());
			int len = in.readUnsignedByte();
			// A length byte of 126 means the real length follows as an unsigned 16-bit number.
			len = len == 126 ? in.readUnsignedShort() : len;
			byte[] p = new byte[len];
			in.readFully(p);
			String text = new String(p, StandardCharsets.UTF_8);
			if (text.contains("<M>" + id + "</M>"))
				return text;
		}
	}

	@Test
	void webSocketHybi13And8() throws Exception
	{
		// header names match in any case
		for (String[] v : new String[][] {{"13", "Sec-WebSocket-"}, {"8", "Sec-WebSocket-"}, {"13", "sec-websocket-"}})
			try (Socket s = new Socket("127.0.0.1", server.port))
			{
				s.setSoTimeout(10000);
				// The key is 16 bytes, Base64 encoded: for version 13 the text is
				// key-of-sixteen13, and for 8 it is key-of-sixteen8x.
				String key = Base64.getEncoder().encodeToString(("key-of-sixteen" + v[0] + "xx").substring(0, 16).getBytes());
				s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ v[1] + "Key: " + key + "\r\n" + v[1] + "Version: " + v[0] + "\r\n\r\n").getBytes());
				DataInputStream in = new DataInputStream(s.getInputStream());
				String h = header(in);
				// The expected accept value is Base64 of the SHA-1 of the key text plus the fixed
				// GUID the protocol appends.
				String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
						.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
				assertTrue(h.startsWith("HTTP/1.1 101") && h.contains("Sec-WebSocket-Accept: " + accept + "\r\n"), h);
				s.getOutputStream().write(maskedFrame(HELLO));
				awaitFrame(in, "u63");
				// Payloads of 200 and 70000 x's push the frame into the 16-bit and the 64-bit
				// length forms.
				for (int n : new int[] {200, 70000})
				{
					s.getOutputStream().write(maskedFrame("<U><M>u19</M><L><A>" + "x".repeat(n) + "</A></L></U>"));
					awaitFrame(in, "u50");
				}
				// an empty frame is an empty (invalid) message: the session ends
				s.getOutputStream().write(maskedFrame(""));
				assertThrows(EOFException.class, () -> awaitFrame(in, "none"));
			}
	}

	@Test
	void webSocketDraft76() throws Exception
	{
		// Key1 = 1234567 * 3 with three spaces, Key2 = 7654321 * 2 with two spaces
		String hs = "GET /demo HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\n"
				+ "Origin: http://example.com\r\nSec-WebSocket-Key1: 3   703701x\r\nSec-WebSocket-Key2: 1  5308642x\r\n\r\n";
		// the 8-byte key with the header, and split over two reads
		for (int split : new int[] {8, 3})
			try (Socket s = new Socket("127.0.0.1", server.port))
			{
				s.setSoTimeout(10000);
				byte[] key3 = "ABCDEFGH".getBytes();
				// Split 8 sends the whole 8-byte key with the header; split 3 sends ABC now and
				// DEFGH after the 101 header, so the server must wait for all 8 bytes before
				// answering.
				s.getOutputStream().write((hs + "ABCDEFGH".substring(0, split)).getBytes());
				DataInputStream in = new DataInputStream(s.getInputStream());
				String h = header(in);
				assertTrue(h.startsWith("HTTP/1.1 101") && h.contains("Access-Control-Allow-Origin: http://example.com\r\n"), h);
				s.getOutputStream().write("ABCDEFGH".substring(split).getBytes());
				byte[] challenge = new byte[16];
				in.readFully(challenge);
				// The expected challenge is the MD5 of the two key numbers as 32-bit big-endian
				// integers, followed by the 8 key bytes.
				byte[] expected = MessageDigest.getInstance("MD5")
						.digest(ByteBuffer.allocate(16).putInt(1234567).putInt(7654321).put(key3).array());
				assertArrayEquals(expected, challenge);
				s.getOutputStream().write(("\0" + HELLO + "\u00ff").getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().write(("\0" + SYNC + "\u00ff").getBytes(StandardCharsets.ISO_8859_1));
				ByteArrayOutputStream frames = new ByteArrayOutputStream();
				// Reads byte by byte until the u50 arrives; the stream must start with the framed
				// u66 answer to the hello.
				while (!frames.toString("UTF-8").contains("<M>u50</M>"))
					frames.write(in.read());
				assertTrue(frames.toString("UTF-8").startsWith("\0<U><M>u66</M>"));
			}
		// an origin the gateway does not allow is not given back
		try (Socket s = new Socket("127.0.0.1", originPort))
		{
			s.setSoTimeout(10000);
			// The gateway on originPort has a configured allowed origin, so the handshake succeeds
			// but does not echo this request's Origin.
			s.getOutputStream().write(hs.getBytes());
			String h = header(new DataInputStream(s.getInputStream()));
			assertTrue(h.startsWith("HTTP/1.1 101") && !h.contains("example.com"), h);
		}
	}

	@Test
	void secureTcpWithKeystoreFromConfig() throws Exception
	{
		// The trust store is the same keystore the gateway uses, so its self-made certificate
		// verifies; no client key managers are given.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream f = new FileInputStream(keystore.toFile()))
		{
			ks.load(f, "secret12".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// UpcClient is handed the TLS socket, so the same UPC exchange runs over TLS.
		try (UpcClient c = new UpcClient(ctx.getSocketFactory().createSocket("127.0.0.1", tlsPort)))
		{
			assertFalse(upc(c).isEmpty());
		}
	}

	@Test
	void flashIoGatewaySessionAndPolicy() throws Exception
	{
		try (UpcClient c = new UpcClient(flashPort))
		{
			assertFalse(upc(c).isEmpty());
			// The server runs with ISO-8859-1 as its default charset, so sending café in a u2
			// checks that the text round-trips as UTF-8; the fifth argument of u7 carries it back.
			c.send("u2", "word", c.await("u29").getArgText(0), "", "caf\u00e9");
			assertEquals("caf\u00e9", c.await("u7").getArgText(4));
		}
		// the u66 refusal is the last message before the server closes; it must not be lost
		for (int i = 0; i < 50; i++)
			try (UpcClient c = new UpcClient(flashPort))
			{
				// Version 2.0.0 is refused, so the fourth argument of u66 is false; the exchange
				// is repeated on 50 fresh connections.
				c.send("u65", "Test", "ua", "2.0.0");
				assertEquals("false", c.await("u66").getArgText(3), "hello " + i);
			}
		// The flash gateway answers a policy request with an XML document that ends in
		// cross-domain-policy and a NUL byte.
		assertTrue(raw(flashPort, "<policy-file-request/>\0".getBytes()).matches("(?s)<\\?xml.*</cross-domain-policy>\\s*\0"));
	}

	@Test
	void gatewayByClassNameStartsAndOneTheFactoryCannotMakeStopsTheStart() throws Exception
	{
		try (UpcClient c = new UpcClient(classPort))
		{
			assertFalse(upc(c).isEmpty());
		}
		// unknown name, a class that is no Gateway, a Gateway with no no-argument constructor
		String[][] refused = {{"no.such.Gateway", "could be loaded"}, {"java.lang.String", "implemented"},
				{"net.teldator.union.core.connection.protocol.NioGateway", "could be instantiated"}};
		for (String[] r : refused)
		{
			// Each case writes a fresh configuration with the bad gateway as its only addition;
			// start must throw IllegalStateException, and the log must name the type.
			TestServer bad = new TestServer(Files.createTempDirectory("union"),
					xml -> xml.replace("</gateways>", gateway("bad", r[0], 1, "") + "</gateways>"));
			try (bad)
			{
				assertThrows(IllegalStateException.class, bad::start);
				assertTrue(bad.log().contains("type [" + r[0] + "] was not a built in type and was not a class that " + r[1]), r[0]);
			}
		}
	}

	@Test
	void bannedAddressIsRefusedOnXmlAndPost() throws Exception
	{
		// Adds a connect_refusal_recipients list naming permanently_banned to the security section
		// before the server starts.
		TestServer banned = new TestServer(Files.createTempDirectory("union"), xml -> xml.replace("<security>",
				"<security><connect_refusal_recipients><recipient>permanently_banned</recipient></connect_refusal_recipients>"));
		// banned.txt is read at start; an entry matches as an address prefix
		Files.write(banned.dir.resolve("banned.txt"), "127.0.0.,testing,1700000000000,2147483647\n".getBytes());
		try (TestServer s = banned.start(); UpcClient c = s.connect())
		{
			c.send("u65", "Test", "ua", "1.10.3");
			// u164 carries BANNED and, as its second argument, the banned-at time, the duration
			// and the reason from banned.txt joined by |; 2147483647 is Integer.MAX_VALUE.
			UPCMessage refused = c.await("u164");
			assertEquals("BANNED", refused.getArgText(0));
			assertEquals("1700000000000|2147483647|testing", refused.getArgText(1));
			// After the u164 comes a u84 and then the connection closes; a poll with no wait finds
			// no u66 answer to the hello.
			c.await("u84");
			assertTrue(c.awaitClosed());
			assertNull(c.poll("u66", m -> true, 0));
			// The same refusal over HTTP: a mode=d POST gets a 200 whose body holds the u164 and
			// ends with the u84.
			String body = raw(s.port, ("POST / HTTP/1.1\r\nContent-Length: 6\r\n\r\nmode=d").getBytes());
			assertTrue(body.matches("(?s)HTTP/1.1 200.*<U><M>u164</M>.*BANNED.*</U><U><M>u84</M><L></L></U>"), body);
		}
	}
}
