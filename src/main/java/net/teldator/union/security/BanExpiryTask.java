package net.teldator.union.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.teldator.union.core.Union;
import net.teldator.union.core.task.AbstractTaskAction;

import org.apache.log4j.Logger;

/**
 * This class expires bans to which a client has been subject.
 */
public class BanExpiryTask extends AbstractTaskAction {

	private static Logger logger = Logger.getLogger(BanExpiryTask.class);
	
	private Map bannedClients;
	
	/**
	 * Constructs a new BanExpiryTask class with the given set
	 * of clients that we are to track
	 * @param bannedClients
	 */
	public BanExpiryTask(Map bannedClients) {
		this.bannedClients = bannedClients;
	}
	
	
	/* (non-Javadoc)
	 * @see net.teldator.union.core.task.AbstractTaskAction#execute()
	 */
	@Override
	public void execute() {
		List<String> expired = new ArrayList<String>();
		
		// lock our list of banned clients
		// and find anyone who should be expired.
		// this amounts to anyone whose ban is older
		// than their ban time
		synchronized(bannedClients) {
			
			long now = System.currentTimeMillis();
			
			Iterator<BannedDetails> i = bannedClients.values().iterator();
			while(i.hasNext()) {
				BannedDetails details = i.next();
				
				// get the ban duration (granted in seconds)
				// and if the amount of time the client has been
				// banned is more than its ban duration then 
				// expire the ban
				if(now > details.getBannedAt() + (details.getDuration() * 1000L)) {
					// mark the expired client (add to a list of clients we should unban)
					expired.add(details.getAddress());
				}
			}
		}
		
		// unban anyone we marked as expired, outside of the lock block above
		for(String address : expired) {
			Union.getInstance().getServer().getSecurity().unbanClient(address);
		}
	}

}
