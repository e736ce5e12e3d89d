package net.teldator.union.core.exception;

/**
 * <code>RoomAlreadyExistsException</code> signals an attempt to create a
 * <code>Room</code> with an identifier that is already in use.
 */
public class RoomAlreadyExistsException extends CreateRoomException {

    /**
     * Handlers for CreateRoomException or UnionException also catch this.
     */
    public RoomAlreadyExistsException() {
        super();
    }

    public RoomAlreadyExistsException(String s) {
        super(s);
    }

    public RoomAlreadyExistsException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
