package net.teldator.union.core.exception;

/**
 * <code>GatewayAlreadyExistsException</code> signals an attempt to create a
 * gateway with an identifier that is already in use.
 */
public class GatewayAlreadyExistsException extends CreateGatewayException {

    /**
     * Caught by handlers for CreateGatewayException as well as UnionException.
     */
    public GatewayAlreadyExistsException() {
        super();
    }

    public GatewayAlreadyExistsException(String s) {
        super(s);
    }

    public GatewayAlreadyExistsException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
