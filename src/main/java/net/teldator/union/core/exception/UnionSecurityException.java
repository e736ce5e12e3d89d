/*
 * Checked UnionException for security policy violations, offered in empty, message and
 * message-with-cause forms.
 */
package net.teldator.union.core.exception;

/**
 * <code>UnionSecurityException</code> signals a security policy violation.
 */
public class UnionSecurityException extends UnionException {

    /**
     * Calls the no-argument superclass constructor implicitly.
     */
    public UnionSecurityException() {
    }

    public UnionSecurityException(String message) {
        super(message);
    }

    public UnionSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

}
