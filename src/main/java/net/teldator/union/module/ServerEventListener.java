package net.teldator.union.module;

public @interface ServerEventListener {
	String value();
}
