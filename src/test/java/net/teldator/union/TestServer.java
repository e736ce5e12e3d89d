package net.teldator.union;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Starts the server as the README does: the shipped union.xml (ports changed to free ones, and
 * changed further by the test) in a temporary working directory, in its own JVM.
 */
public class TestServer implements AutoCloseable
{
	public final Path dir;
	public final int port;
	public final int adminPort;
	private Process process;

	public TestServer(Path dir, UnaryOperator<String> config) throws IOException
	{
		this.dir = dir;
		port = freePort();
		adminPort = freePort();
		String xml = new String(Files.readAllBytes(Paths.get("union.xml")), StandardCharsets.UTF_8)
				.replace("<port>9100</port>", "<port>" + port + "</port>")
				.replace("<port>9110</port>", "<port>" + adminPort + "</port>");
		Files.write(dir.resolve("union.xml"), config.apply(xml).getBytes(StandardCharsets.UTF_8));
		for (String f : new String[] {"policy.xml", "OrbiterComm.html"})
			if (Files.exists(Paths.get(f)) && !Files.exists(dir.resolve(f)))
				Files.copy(Paths.get(f), dir.resolve(f));
	}

	/** Starts the shipped configuration, changed by config, in a new temporary folder. */
	public static TestServer start(UnaryOperator<String> config) throws Exception
	{
		return new TestServer(Files.createTempDirectory("union"), config).start();
	}

	/** Starts the server in its own JVM, given the JVM options (such as -D settings). */
	public TestServer start(String... jvmOptions) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(jvmOptions));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("net.teldator.union.core.UnionMain");
		cmd.add("start");
		cmd.add("union.xml");
		Files.deleteIfExists(dir.resolve("server.log"));
		process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
		if (!awaitLog("Started....OK"))
			throw new IllegalStateException("server did not start:\n" + log());
		return this;
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public String log() throws IOException
	{
		Path p = dir.resolve("server.log");
		return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
	}

	/** Waits up to 30 seconds for the text to appear in the server's output. */
	public boolean awaitLog(String text) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			if (log().contains(text))
				return true;
			if (!process.isAlive())
				return log().contains(text);
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits up to 30 seconds for the server process to end on its own. */
	public boolean awaitExit() throws Exception
	{
		return process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
	}

	public UpcClient connect() throws IOException
	{
		return new UpcClient(port);
	}

	@Override
	public void close() throws Exception
	{
		if (process != null && process.isAlive())
		{
			process.destroy();
			if (!awaitExit())
				process.destroyForcibly().waitFor();
		}
	}
}
