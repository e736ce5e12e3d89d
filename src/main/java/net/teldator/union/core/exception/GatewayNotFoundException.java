package net.teldator.union.core.exception;

/**
 * <code>GatewayNotFoundException</code> signals a failed look up of a gateway.
 */
public class GatewayNotFoundException extends Exception {

    /**
     * Extends Exception directly, so a catch of UnionException does not catch this.
     */
    public GatewayNotFoundException() {
        super();
    }

    public GatewayNotFoundException(String s) {
        super(s);
    }

    public GatewayNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
