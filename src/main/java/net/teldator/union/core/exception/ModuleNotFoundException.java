package net.teldator.union.core.exception;

/**
 * <code>ModuleNotFoundException</code> signals a failed look up of a
 * <code>Module</code>.
 */
public class ModuleNotFoundException extends Exception {

    /**
     * Extends Exception directly, not UnionException, so Union-wide catches miss it.
     */
    public ModuleNotFoundException() {
        super();
    }

    public ModuleNotFoundException(String s) {
        super(s);
    }

    public ModuleNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
