/*
 * Event that carries a single Account for listeners, read back through getAccount.
 */
package net.teldator.union.core.event;

import net.teldator.union.api.Account;

public class AccountEvent extends BaseEvent
{
	private Account account;
	
	public AccountEvent(Account account) {
		this.account = account;
	}
	
	public Account getAccount() {
		return( account );
	}
}
