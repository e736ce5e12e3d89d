/*
 * Starts the server from a configuration path. It logs a banner, checks an optional licence key
 * file against a key rebuilt from that key's own first four characters, then builds the admin
 * configuration and initializes and starts the Union singleton. The two static maps are a
 * character table and its inverse. They are filled once in the static block, used only by
 * buildLicenceKey, and emptied by start2 after the check, so the check can run once per class
 * load. A configuration or init failure requests a shutdown and returns before the server starts.
 */
package net.teldator.union.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.teldator.union.core.context.StartupContext;
import net.teldator.union.core.def.AdminConfig;

import org.apache.log4j.Logger;

/**
 * Encapsulates the process for starting the server.
 */
public class Bootstrap {

	static Logger logger = Logger.getLogger(Bootstrap.class);
		
	// These maps are used to build licence keys and to decode them
	private static Map keyCharToValue = new HashMap();
	/**
	 * Inverse of keyCharToValue, filled from it in the static block, so both maps hold the same 36
	 * pairs, with each value from 1 to 36 used once.
	 */
	private static Map valueToKeyChar = new HashMap();

	static {
		// Fill up the maps with values for encoding.
		keyCharToValue.put((int)'W', 1);
		keyCharToValue.put((int)'F', 2);
		keyCharToValue.put((int)'9', 3);
		keyCharToValue.put((int)'O', 4);
		keyCharToValue.put((int)'0', 5);
		keyCharToValue.put((int)'Z', 6);
		keyCharToValue.put((int)'E', 7);
		keyCharToValue.put((int)'B', 8);
		keyCharToValue.put((int)'R', 9);
		keyCharToValue.put((int)'1', 10);
		keyCharToValue.put((int)'Y', 11);
		keyCharToValue.put((int)'L', 12);
		keyCharToValue.put((int)'2', 13);
		keyCharToValue.put((int)'S', 14);
		keyCharToValue.put((int)'D', 15);
		keyCharToValue.put((int)'K', 16);
		keyCharToValue.put((int)'P', 17);
		keyCharToValue.put((int)'I', 18);
		keyCharToValue.put((int)'8', 19);
		keyCharToValue.put((int)'A', 20);
		keyCharToValue.put((int)'C', 21);
		keyCharToValue.put((int)'3', 22);
		keyCharToValue.put((int)'X', 23);
		keyCharToValue.put((int)'N', 24);
		keyCharToValue.put((int)'H', 25);
		keyCharToValue.put((int)'4', 26);
		keyCharToValue.put((int)'V', 27);
		keyCharToValue.put((int)'5', 28);
		keyCharToValue.put((int)'M', 29);
		keyCharToValue.put((int)'G', 30);
		keyCharToValue.put((int)'U', 31);
		keyCharToValue.put((int)'Q', 32);
		keyCharToValue.put((int)'6', 33);
		keyCharToValue.put((int)'J', 34);
		keyCharToValue.put((int)'7', 35);
		keyCharToValue.put((int)'T', 36);
		
		
		// The inverse is built only after every put above, so each pair is mirrored.
		Iterator entries = keyCharToValue.entrySet().iterator();
		while(entries.hasNext()){
			Map.Entry pair = (Map.Entry) entries.next();
			valueToKeyChar.put(pair.getValue(), pair.getKey());
		}
	}

	public static void start2(String configPath){
		
		// Installed first, so an exception escaping any thread started later in startup reaches
		// the logger.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
		
		logger.warn(ServerInfo.getSeparator());
		logger.warn(ServerInfo.getStartingBanner());
		logger.warn(ServerInfo.getSeparator());
		logger.warn(ServerInfo.getUpcVersionString());
		logger.warn("Java VM [" + System.getProperty("java.version") + " from "
				+ System.getProperty("java.vendor") + "]");
		
		String licenceText = readLicenceKey();
		// Stays 0 unless a 19 character key validates; only a nonzero value lifts the client limit
		// further down.
		int licence = 0; 
		
		if(licenceText != null){
			licenceText = licenceText.trim();
			// Twelve values form three dash-joined groups of four, 4+1+4+1+4 = 14 characters;
			// sixteen values form four groups, 19 characters.
			if(licenceText.length() == 14){
				// attempt to build the licence key and compare
				String encodedPortion = licenceText.substring(0, 4);
				String decodedLicence = buildLicenceKey(encodedPortion, 12);
				// A key is valid only if its whole text, dashes included, equals the rebuilt one;
				// a valid 14 character key only changes the logged licence name, not the licence
				// flag.
				if(decodedLicence.equals(licenceText)){
					logger.warn("Licence [Union Member]");
				} else  {
					logger.warn("Licence [Union]");
				}
				
			} else if(licenceText.length() == 19){
				// attempt to build the licence key and compare
				String encodedPortion = licenceText.substring(0, 4);
				String decodedLicence = buildLicenceKey(encodedPortion, 16);
				if(decodedLicence.equals(licenceText)){
					licence = 1;
					logger.warn("Licence [Union Enterprise]");
				} else {
					logger.warn("Licence [Union]");
				}
				
			} else {
				logger.warn("Licence [Union]");
			}
		} else {
			logger.warn("Licence [Union]");
		}
		
		
		// Destroy key data
		keyCharToValue.clear();
		// Once cleared, buildLicenceKey finds no entries, so the licence check cannot be repeated
		// in the same process.
		valueToKeyChar.clear();
		
		StartupContext startupContext = new StartupContext();
		
		try {
			AdminConfig ac = new AdminConfig(configPath);
			startupContext.setServerDef(ac);
		} catch (Exception e) {
			e.printStackTrace();
			logger.fatal("Error creating Configuration.  Shutting down.", e);
			ShutdownHelper.requestShutdown();
			return;
		}

		// init creates the server, so it must succeed before getServer is used below.
		if(!Union.getInstance().init(startupContext)) {
			logger.fatal("Could not initialize Union.  Shutting down.");
			ShutdownHelper.requestShutdown();
			return;
		}
		
		// Set between init, which creates the server, and start.
		if(licence!= 0){
			Union.getInstance().getServer().setMaxClients(Integer.MAX_VALUE);
		}

		Union.getInstance().start();
		System.out.println(ServerInfo.getVersionString() + " Started....OK");
		logger.warn(ServerInfo.getVersionString() + " Started....OK");
	}
	
	/**
	 * Reads only the first line of licence/licence.key, resolved against the working directory. If
	 * the file is missing or unreadable, opening or reading throws, the exception is swallowed and
	 * null is returned, which start2 treats like an invalid key.
	 */
	private static String readLicenceKey(){
		File file = new File("licence/licence.key");
		String licenceKey = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(file)) )
		{
		    if(file.exists())
		        licenceKey = reader.readLine();
		} catch (Exception e) {
			
		} 
		return licenceKey;
	}
	
	/**
	 * Each value from index 4 on is ((v[i-4] + v[i-3]) * i) mod 36 plus 1, so it stays in 1 to 36
	 * and always maps back to a character; at i = 4 it combines the seed values at positions 0 and
	 * 1, times 4. For totalLength 12, dashes follow the seed and position 7, giving 14 characters.
	 */
	private static String buildLicenceKey(String encodedPortion, int totalLength) {
		StringBuilder key = new StringBuilder(32);
		int[] values = new int[totalLength];
		
		char[] chars = encodedPortion.toCharArray();
		for(int i = 0; i < 4; i++){
			char c = chars[i];
			// Each seed character must be in the table; otherwise get returns null and the
			// unboxing cast throws NullPointerException, which start2 does not catch.
			values[i] = (Integer)keyCharToValue.get((int)c);
		}
		
		key.append(encodedPortion).append("-");
		for(int i = 4; i < totalLength; i++){
			int   pos2 = i-4;
			int   pos1 = i-3;
			int   j    = (values[pos2] * i) + (values[pos1] * i);
			int   v_j  = (j % 36) + 1;
			values[i]  = v_j;
			key.append((char)((Integer) valueToKeyChar.get(v_j)).intValue());
			// A dash goes after each full group of four, but not after the final character.
			if(((i+1) % 4) == 0 && i != totalLength-1){
				key.append("-");
			}
		}
		
		return key.toString();
	}
}
