/*
 * Reads the union.xml from the working directory and checks the admin address, the first gateway,
 * the client timeout and the security rules. It then writes broken configs into a temp directory
 * and checks that the config classes throw on each one.
 */
package net.teldator.union;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.teldator.union.core.def.AdminConfig;
import net.teldator.union.core.def.GatewayDef;
import net.teldator.union.core.def.ServerConfig;

/** The configuration rules the start rests on. */
public class ConfigTest
{
	@TempDir
	Path dir;

	/**
	 * Every call overwrites the same dir/union.xml and returns its path for the config
	 * constructors.
	 */
	private String write(String xml) throws Exception
	{
		Path p = dir.resolve("union.xml");
		Files.write(p, xml.getBytes("UTF-8"));
		return p.toString();
	}

	@Test
	void shippedConfigGivesAdminAndGateways() throws Exception
	{
		AdminConfig admin = new AdminConfig("union.xml");
		assertEquals(9110, admin.getPort());
		assertEquals("127.0.0.1", admin.getIp());
		ServerConfig config = new ServerConfig("union.xml");
		GatewayDef gw = (GatewayDef) config.getGateways().get(0);
		assertEquals("TCP", gw.getType());
		assertEquals("9100", gw.getAttributes().get("port"));
		assertEquals(60, config.getClientTimeout());
		assertFalse(config.getSecurity().getRemoteClientRules().isEmpty());
	}

	@Test
	void missingServerOrBadAdminPortIsRefused() throws Exception
	{
		String noServer = write("<union><gateways/></union>");
		// A config with no server element is refused by both ServerConfig and AdminConfig.
		assertThrows(Exception.class, () -> new ServerConfig(noServer));
		assertThrows(Exception.class, () -> new AdminConfig(noServer));
		String badPort = write("<union><server><admin><port>x</port></admin></server></union>");
		// A non-numeric admin port is refused.
		assertThrows(Exception.class, () -> new AdminConfig(badPort));
		String noAdmin = write("<union><server/></union>");
		// A server element without an admin element is refused too.
		assertThrows(Exception.class, () -> new AdminConfig(noAdmin));
	}
}
