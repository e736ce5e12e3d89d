/*
 * Forwards each log4j event to every registered LocalClient as one S2C_LOG_DATA message carrying
 * the event level and its layout-formatted text. Clients join and leave through the static add and
 * remove methods, so one set is shared by every instance of this appender. Clients that have shut
 * down are dropped lazily during the next append rather than when they close.
 */
package net.teldator.union.logging;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class AdminAppender extends AppenderSkeleton {

	/**
	 * Copy-on-write, so append can remove entries while iterating its snapshot without a
	 * ConcurrentModificationException.
	 */
	private static Set listeners = new CopyOnWriteArraySet();
	
	public static void addListener(LocalClient client){
		listeners.add(client);
	}
	
	public static void removeListener(LocalClient client){
		listeners.remove(client);
	}
	
	protected void append(LoggingEvent event) {
		if(listeners.size() > 0){
			UPCMessage msg = new UPCMessage(UPCMethod.S2C_LOG_DATA.id);
			msg.addArg(event.getLevel().toString());
			// Every "]]>" becomes "]] >", so "a]]>b" is sent as "a]] >b".
			msg.addArg(this.layout.format(event).replace("]]>", "]] >"), true);
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				LocalClient element = (LocalClient) iter.next();
				if(element.isShutdown())
					listeners.remove(element);
				else
					element.send(msg);
			}			
		}
	}

    public void close() {
       // The set is static, so this empties it for every AdminAppender instance, not just this
       // one.
       listeners.clear();
    }

    public boolean requiresLayout() {
       // append dereferences this.layout, so a layout must be configured for this appender.
       return true;
    }

}
