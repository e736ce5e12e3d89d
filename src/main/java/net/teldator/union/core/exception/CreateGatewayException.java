package net.teldator.union.core.exception;

/**
 * <code>CreateGatewayException</code> signals an error while creating a
 * gateway.
 */
public class CreateGatewayException extends UnionException {

    /**
     * Parent of GatewayAlreadyExistsException, so catching it also catches duplicates.
     */
    public CreateGatewayException() {
        super();
    }

    public CreateGatewayException(String s) {
        super(s);
    }

    public CreateGatewayException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
