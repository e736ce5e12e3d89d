package net.teldator.union.core.exception;

/**
 * <code>ImmutableAttributeException</code> signals an attempt to write to an
 * immutable attribute.
 */
public class ImmutableAttributeException extends AttributeException {

    /**
     * Handlers for AttributeException or UnionException also catch this.
     */
    public ImmutableAttributeException() {
        super();
    }

    public ImmutableAttributeException(String s) {
        super(s);
    }

    public ImmutableAttributeException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
