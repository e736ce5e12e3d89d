package net.teldator.union.core.exception;

/**
 * <code>AttributeException</code> is the superclass of attribute related
 * exceptions.
 */
public class AttributeException extends UnionException {

    /**
     * Common parent, so one catch covers every attribute failure.
     */
    public AttributeException() {
        super();
    }

    public AttributeException(String s) {
        super(s);
    }

    public AttributeException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
