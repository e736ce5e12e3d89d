/*
 * Checked datasource failure type; AccountNotFoundException narrows it.
 */
package net.teldator.union.core.exception;

/**
 * <code>DatasourceException</code> is the superclass for datasource failures.
 */
public class DatasourceException extends UnionException {

    public DatasourceException() {
        super();
    }

    public DatasourceException(String s) {
        super(s);
    }

    public DatasourceException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * Wraps a cause alone and leaves the message to UnionException's cause-only constructor.
     */
    public DatasourceException(Throwable cause) {
        super(cause);
    }

}
