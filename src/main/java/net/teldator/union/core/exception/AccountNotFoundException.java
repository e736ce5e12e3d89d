package net.teldator.union.core.exception;

/**
 * <code>AccountNotFoundException</code> is a {@link DatasourceException}
 * signalling that no account could be found.
 */
public class AccountNotFoundException extends DatasourceException {

    /**
     * Because it extends DatasourceException, catching that type also catches this.
     */
    public AccountNotFoundException() {
        super();
    }

    public AccountNotFoundException(String s) {
        super(s);
    }

    public AccountNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
