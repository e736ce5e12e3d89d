package net.teldator.union.core.exception;

/**
 * <code>ClientNotFoundException</code> signals a failed look up of a
 * <code>Client</code>.
 */
public class ClientNotFoundException extends UnionException {

    public ClientNotFoundException(String s) {
        super(s);
    }

}
