package net.teldator.union.core.attribute;

import net.teldator.union.core.exception.AttributeException;

/**
 * Specifies a public attribute.  Attributes in global scope are accessible to all users on the server. 
 *
 */
public interface Attribute {

    /**
     * The empty string is the global scope. AttributeManager reads a null scope as global but
     * rejects a null scope on writes.
     */
    public static final String SCOPE_GLOBAL = "";

    /**
     * Flags are bits combined with OR. FLAG_IGNORE is zero, so as a mask in
     * AttributeManager.getAttributes it matches every attribute.
     */
    public static final int FLAG_IGNORE = 0x0;
    public static final int FLAG_NONE = 0x2;
    public static final int FLAG_SHARED = 0x4;
    public static final int FLAG_PERSISTENT = 0x8;
    public static final int FLAG_IMMUTABLE = 0x20;
    public static final int FLAG_SERVER_ONLY = 0x40;
    public static final int FLAG_SOFTLY_PERSISTENT = 0x80;
    public static final int FLAG_EVALUATE = 0x100;

    public abstract String getName();

    /**
     * Gets the attribute scope.
     */
    public abstract String getScope();

    /**
     * Gets the flags for this attribute.
     */
    public abstract int getFlags();

    public abstract Object getValue();

    /**
     * In DefaultAttribute this returns "" for a null value and toString() otherwise.
     */
    public abstract String nullSafeGetValue();

    /**
     * Sets the Attribute's value.
     */
    public abstract void setValue(Object value) throws AttributeException;

    public abstract void setFlags(int flags) throws AttributeException;

    /**
     * Removes this attribute from its holder.
     */
    public abstract void remove();

    public abstract boolean isRemote();

    public abstract void setIsRemote(boolean isRemote);

}
