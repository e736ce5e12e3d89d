package net.teldator.union.core.exception;

/**
 * <code>UnionException</code> is the superclass for most checked exceptions in
 * the server.
 */
public class UnionException extends Exception {

    /**
     * Constructs a new instance.
     */
    public UnionException() {
        // Leaves both the message and the cause null.
        super();
    }

    /**
     * Constructs a new instance.
     * @param message the error message.
     */
    public UnionException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance.
     * @param message the error message.
     * @param cause a Throwable object that represents the root cause of the
     *              error.
     */
    public UnionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new instance.
     * @param cause a Throwable object that represents the root cause of the
     *              error.
     */
    public UnionException(Throwable cause) {
        // Throwable sets the message to cause.toString() when cause is non-null, otherwise null.
        super(cause);
    }

}
