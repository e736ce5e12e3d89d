/*
 * Connects to a server as an administrator, logs in with a password, sends one admin command with
 * its arguments, then disconnects and exits the JVM. The constructor resolves the command name to
 * a UPCMethod and opens the connection. The READY event calls onConnectionReady, which sends the
 * login. The login result arrives in onLoginAdmin, which sends the command and calls shutdown. If
 * the command name does not resolve, no connection is opened and mariner stays null.
 */
package net.teldator.union.core.admin;

import net.teldator.mariner.Mariner;
import net.teldator.mariner.MarinerEvent;
import net.teldator.mariner.MessageEvent;
import net.teldator.union.core.upc.UPCMethod;

public class AdminCommandClient
{
	private Mariner mariner;
	
	private String password;
	
	private UPCMethod command;

	private String[] commandArgs;
	
	public AdminCommandClient(String host, int port, String password, String command, String... args)
	{
		this.command = UPCMethod.getMethod(command);
		if (this.command == null)
		{
			System.out.println("No UPC found for given command ["+command+"]. Ignored.");
			
		}
		else
		{
			this.password = password;
			commandArgs = args;
			
			mariner = new Mariner();
			// The method name given as a string matches onConnectionReady, so renaming either one
			// means changing both.
			mariner.addEventListener("READY", this, "onConnectionReady");
			System.out.println("Opening connection to ["+host+":"+port+"]...");
			mariner.open(host, port);
		}
	}
	
	public void onConnectionReady(MarinerEvent event)
	{
		System.out.println("Connection established. Sending password...");
		mariner.getMessageManager().addEventListener(UPCMethod.S2C_LOGIN_ADMIN_RESULT.id, this, "onLoginAdmin");
		mariner.getMessageManager().sendUPC(
					UPCMethod.C2S_LOGIN_ADMIN.id, 
					new String[]
					{
						password
					}
				);
	}
	
	public void onLoginAdmin(MessageEvent event)
	{
		// Only the exact text SUCCESS in the first argument counts as a login; any other result is
		// printed and nothing further is sent.
		if ("SUCCESS".equals(event.getUPCMessage().getArgText(0)))
		{
			System.out.println("Admin logged in.");
			System.out.println("Sending command ["+command.desc+"]");
			
			mariner.getMessageManager().sendUPC(command.id, commandArgs);
			
			// The pause is a fixed ten seconds and does not wait for any reply; an interrupt
			// prints the trace and the client still disconnects.
			try
			{
				// wait for command to execute
				Thread.sleep(10000);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
			
			System.out.println("Disconnecting.");
			
			mariner.close();
			shutdown();
		}
		else
		{
			System.out.println("Login refused ["+event.getUPCMessage().getArgText(0)+"]");
		}		
	}
	
	public void shutdown()
	{
		mariner.removeEventListener("READY", this, "onConnectionReady");
		mariner.getMessageManager().removeEventListener(UPCMethod.S2C_LOGIN_ADMIN_RESULT.id, this, "onLoginAdmin");
		System.exit(0);
	}
}
