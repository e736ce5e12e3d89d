/*
 * Makes a self-signed RSA key with keytool in a temporary directory, starts a server whose
 * SecureAdmin gateway on a free port uses that keystore, and logs in as admin over TLS while
 * trusting the same keystore. A second client on the same port without TLS gets no u66 and is
 * closed.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/** SecureAdmin: the admin login over TLS, with a keystore made by the JDK's keytool. */
public class SecureAdminTest
{
	@Test
	void adminLoginOverTls() throws Exception
	{
		Path dir = Files.createTempDirectory("union");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "union", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", "keys.jks", "-storepass", "secret1", "-keypass", "secret1")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading the merged output lets keytool finish without blocking on a full pipe; exit code
		// 0 means the keystore was written.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		int port = TestServer.freePort();
		try (TestServer server = new TestServer(dir, xml -> xml.replace("<gateways>", "<gateways><gateway id=\"secure\" type=\"SecureAdmin\">"
				+ "<ip>127.0.0.1</ip><port>" + port + "</port><keystore_file>keys.jks</keystore_file>"
				+ "<keystore_password>secret1</keystore_password></gateway>")).start())
		{
			KeyStore keys = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(dir.resolve("keys.jks").toFile()))
			{
				keys.load(in, "secret1".toCharArray());
			}
			// The client trusts the keystore's own certificate and offers no key of its own (null
			// key managers).
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trust.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
			// The handshake runs before UpcClient wraps the socket, so a TLS failure shows up
			// here.
			socket.startHandshake();
			try (UpcClient a = new UpcClient(socket))
			{
				a.hello();
				a.send("a1", "wrong");
				assertEquals("AUTHORIZATION_FAILED", a.await("a2").getArgText(0));
				// a1 with the admin password; a6 then answers a7 with the server's name.
				a.send("a1", "password");
				assertEquals("SUCCESS", a.await("a2").getArgText(0));
				a.send("a6");
				assertTrue(a.await("a7").getArgText(0).startsWith("Union Server"));
			}
			// A client that skips TLS gets no UPC answer and is closed.
			try (UpcClient plain = new UpcClient(new Socket("127.0.0.1", port)))
			{
				plain.send("u65", "Test", "ua", "1.10.3");
				assertTrue(plain.awaitClosed());
				// Timeout 0: only an answer already received would count.
				assertNull(plain.poll("u66", m -> true, 0));
			}
		}
	}
}
