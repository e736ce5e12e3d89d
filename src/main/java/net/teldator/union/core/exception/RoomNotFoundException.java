package net.teldator.union.core.exception;

/**
 * <code>RoomNotFoundException</code> signals a failed look up of a
 * <code>Room</code>.
 */
public class RoomNotFoundException extends UnionException {

    /**
     * Extends UnionException directly rather than CreateRoomException.
     */
    public RoomNotFoundException() {
        super();
    }

    public RoomNotFoundException(String s) {
        super(s);
    }

    public RoomNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
