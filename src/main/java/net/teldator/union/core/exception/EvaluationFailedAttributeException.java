/*
 * Checked AttributeException for a failed attribute evaluation; each constructor passes its
 * arguments unchanged to AttributeException.
 */
package net.teldator.union.core.exception;

/**
 * <code>EvaluationFailedAttributeException</code> signals that an attribute
 * evaluation failed.
 */
public class EvaluationFailedAttributeException extends AttributeException {

    public EvaluationFailedAttributeException() {
        super();
    }

    public EvaluationFailedAttributeException(String s) {
        super(s);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public EvaluationFailedAttributeException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
