/*
 * Pairs a UserAccount with a Counter created with argument 1; both are set once in the constructor
 * and only read afterwards.
 */
package net.teldator.union.core;

import net.teldator.union.core.util.Counter;

public class AccountContext {
  private Counter cache;
  private UserAccount account;
  public AccountContext(UserAccount account) {
    cache = new Counter(1);
    this.account = account;
  }
  
  public UserAccount getAccount() {
    return account;
  }

  public Counter getCache() {
    return cache;
  }
  
}
