package net.teldator.union.module;

public @interface RemoteRoomEventListener {
	String value();
}
