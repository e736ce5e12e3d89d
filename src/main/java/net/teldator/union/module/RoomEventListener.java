package net.teldator.union.module;

public @interface RoomEventListener {
	String value();
}
