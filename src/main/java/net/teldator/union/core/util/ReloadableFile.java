package net.teldator.union.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.teldator.union.core.Union;
import net.teldator.union.core.task.DelegatingTask;
import net.teldator.union.core.task.FixedDelay;

import org.apache.log4j.Logger;

/**
 * This class loads a file from disk and provides cached access to its contents as
 * byte[] or String.  The file is polled periodically to determine if it has been
 * modified.  If so, its contents are reloaded into memory.
 */
public class ReloadableFile	{
	private static Logger log = Logger.getLogger(ReloadableFile.class);
	private File file;
	private long lastLoaded;
	private byte[] bytes;
	private String text;
	
	public ReloadableFile(String filename, long pollDelay)	{
		file = new File(filename);
		
		// Loaded once before polling starts, so contents are available as soon as the constructor
		// returns.
		load();
		
		Union.getInstance().getTaskManager().schedule(
				new DelegatingTask(this),
				new FixedDelay(pollDelay, true)
		);
	}
	
	public void reloadIfModified()	{
		if(file.lastModified() > lastLoaded) load();
	}
	
	/**
	 * On a missing, unreadable or failing file, bytes and text keep their previous values, or stay
	 * null if never loaded.
	 */
	private void load()	{
		if(file.exists() && file.canRead())	{
			FileInputStream in = null;
			try {
				// The timestamp is taken before reading, so a change written during the read is
				// newer than lastLoaded and reloads on the next poll.
				long modified = file.lastModified();
				in = new FileInputStream(file);
				byte[] buffer = new byte[(int)file.length()];
				in.read(buffer);
				bytes = buffer;
				this.text = new String(bytes);
				lastLoaded = modified;
			} catch (IOException e) {
				log.error("Error reading file [" + file.getName() + "].", e);
			}	finally	{
				if(in != null)	try {
					in.close();
				} catch (IOException e) {
				}
			}
		} else log.error("Cannot find file [" + file.getName() + "].");
		
	}
	public byte[] getBytes() {
		return bytes;
	}

	public String getText() {
		return text;
	}
	
	
	
	
}
