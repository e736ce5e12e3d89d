package net.teldator.union.core.exception;

/**
 * <code>ClientNotFoundException</code> signals a failed look up of a
 * <code>Client</code>.
 */
public class ClientNotFoundException extends UnionException {

    public ClientNotFoundException() {
        super();
    }

    public ClientNotFoundException(String s) {
        super(s);
    }

    public ClientNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
