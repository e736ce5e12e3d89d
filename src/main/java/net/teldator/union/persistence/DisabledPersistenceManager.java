/*
 * Persistence service in which every operation does nothing. Methods returning a String status
 * answer "ERROR", account lookups answer null or false, and every load, save, remove, release and
 * lifecycle method is empty, so callers get a refusal instead of an exception. Initialization
 * succeeds for any ServerInitContext, and the diagnostic reports only that persistence is off.
 */
package net.teldator.union.persistence;

import java.util.List;

import net.teldator.union.api.Account;
import net.teldator.union.core.BaseComponent;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ServerInitContext;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.diagnostic.DiagnosticWriter;

/**
 * Stand-in persistence manager used when persistence is not enabled.
 */
public class DisabledPersistenceManager extends BaseComponent implements PersistenceService {

	public String observeAccount(String name, LocalClient client) {
		return "ERROR";
	}

	public String stopObservingAccount(String name, LocalClient client) {
		return "ERROR";
	}

	public String changePassword(String accountName, String password,
			String newPassword) {
		return "ERROR";
	}

	public String createAccount(String accountName, String password) {
		return "ERROR";
	}

	/**
	 * Returns null for any name, so callers must handle an absent account.
	 */
	public UserAccount getAccount(String name) {
		return null;
	}

	public boolean containsAccount(String name) {
		// False for every name, which matches getAccount returning null.
		return false;
	}

	public String loginAccount(LocalClient client, String accountName,
			String password) {
		return "ERROR";
	}

	public void loadAccountAttributes(Account account) {
		// NO OP
	}
	
	public void loadGlobalAccountAttributes(Account account) {
		// NO OP
	}
	
	public void loadRoomAccountAttributes(Account account, String roomName) {
		// NO OP
	}

	public String logoffAccount(LocalClient client, Account account,
			String password) {
		return "ERROR";
	}

	public void saveAccountAttribute(Account account, Attribute attribute) {}

	public void loadRoomAttributes(LocalRoom room) {}

	public String removeAccount(String accountName, String password) {
		return "ERROR";
	}

	public void clearCache() {}

	/**
	 * Returns null rather than an empty list, so iterating the result without a check throws
	 * NullPointerException.
	 */
	public List getAccounts() {
		return null;
	}

	public void removeRoomAttribute(LocalRoom room, Attribute attribute) {}

	public void saveRoomAttribute(LocalRoom room, Attribute attribute) {}

	public void removeAccountAttribute(Account account, Attribute attribute) {}

	public void saveServerAttribute(Attribute attribute) {}
	
	public void removeServerAttribute(Attribute attribute) {}	

	public void loadServerAttributes(LocalServer server) {}

	/**
	 * Declares DatasourceException but never throws it.
	 */
	public void saveAccount(Account account) throws DatasourceException {}

	public void releaseAccount(Account account) {}

	public boolean supportsContext(ServerInitContext context) {
		// Accepts every context, so onInit succeeds whenever its cast succeeds.
		return true;
	}

	public void onStart() {}

	public void onShutdown() {}
	
	public void runDiagnostic(DiagnosticWriter writer){
		// Opens and closes a "PersistenceManager" object around a single message line.
		writer.writeObjectStart("PersistenceManager");
		writer.write("Persistence is not enabled.");
		writer.writeObjectEnd("PersistenceManager");
	}

	public boolean onInit(InitContext context) {
		// The cast requires the InitContext to be a ServerInitContext. Any other type
		// throws ClassCastException before supportsContext runs.
		return supportsContext((ServerInitContext) context);
	}

}
