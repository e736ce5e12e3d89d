package net.teldator.union.core.exception;

/**
 * <code>ModuleAlreadyExistsException</code> signals an attempt to create a
 * <code>Module</code> with an identifier that is already in use.
 */
public class ModuleAlreadyExistsException extends CreateRoomException {

    /**
     * Extends CreateRoomException, so room-creation handlers also catch module duplicates.
     */
    public ModuleAlreadyExistsException() {
        super();
    }

    public ModuleAlreadyExistsException(String s) {
        super(s);
    }

    public ModuleAlreadyExistsException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
