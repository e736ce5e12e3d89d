/*
 * Lists the four kinds of object that can own an attribute; fromName throws
 * IllegalArgumentException for an unknown name.
 */
package net.teldator.union.core.attribute;

public enum AttributeHolderType {
    SERVER, ROOM, CLIENT, ACCOUNT;

    public static AttributeHolderType[] copyValues() {
        return values().clone();
    }

    public static AttributeHolderType fromName(String name) {
        return Enum.valueOf(AttributeHolderType.class, name);
    }
}
