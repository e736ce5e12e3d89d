package net.teldator.union.core.attribute;

import java.util.List;
import java.util.Map;

import net.teldator.union.core.exception.AttributeException;

/**
 * Specifies an attribute holder.  AttributeHolders must be able to get and set Attributes. AttributeHolders are
 * notified when attributes change via {@link #onChangeAttribute(Attribute)} and {@link #onRemoveAttribute(Attribute)}.
 */
public interface AttributeHolder {
    /**
     * The overloads without a scope correspond to AttributeManager's, which use
     * Attribute.SCOPE_GLOBAL.
     */
    public abstract Object getAttributeValue(String name);

    public abstract Object getAttributeValue(String name, String scope);

    public abstract Attribute setAttribute(String name, Object value, String scope, int flags) throws AttributeException;

    public abstract Attribute getAttribute(String name, String scope);

    public abstract Attribute getAttribute(String name);

    public abstract void removeAttribute(String name, String scope) throws AttributeException;

    public abstract void removeAttribute(String name) throws AttributeException;

    /**
     * DefaultAttribute calls this after each value assignment and when it gains FLAG_SHARED. It
     * calls onRemoveAttribute from remove().
     */
    public abstract void onChangeAttribute(Attribute attribute);

    public abstract void onRemoveAttribute(Attribute attribute);

    /**
     * In AttributeManager, an attribute matches only if it has every bit of flagMask set.
     */
    public abstract List getAttributes(String attributeScope, int flagMask);

    public abstract List getAttributes();

    public abstract Map getAttributesByScope();
}
