package net.teldator.union.core.exception;

/**
 * <code>ServerOnlyAttributeException</code> signals an attempt to set an
 * attribute that only the server may set.
 */
public class ServerOnlyAttributeException extends AttributeException {

    /**
     * Handlers for AttributeException or UnionException also catch this.
     */
    public ServerOnlyAttributeException() {
        super();
    }

    public ServerOnlyAttributeException(String s) {
        super(s);
    }

    public ServerOnlyAttributeException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
