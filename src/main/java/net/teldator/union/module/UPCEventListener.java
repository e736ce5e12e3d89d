package net.teldator.union.module;

public @interface UPCEventListener {
	String value();
}
