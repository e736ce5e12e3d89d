package net.teldator.union.core.exception;

/**
 * <code>CreateModuleException</code> signals an error while creating a
 * module.
 */
public class CreateModuleException extends UnionException {

    /**
     * Extends UnionException, so general Union handlers catch it too.
     */
    public CreateModuleException() {
        super();
    }

    public CreateModuleException(String s) {
        super(s);
    }

    public CreateModuleException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
