package net.teldator.union.core.exception;

/**
 * <code>CreateRoomException</code> is the superclass for exceptions signalling
 * a problem while creating a room.
 */
public class CreateRoomException extends UnionException {

    /**
     * Parent of both RoomAlreadyExistsException and ModuleAlreadyExistsException.
     */
    public CreateRoomException() {
        super();
    }

    public CreateRoomException(String s) {
        super(s);
    }

    public CreateRoomException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
