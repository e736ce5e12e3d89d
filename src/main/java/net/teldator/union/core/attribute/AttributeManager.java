/*
 * Keeps one holder's attributes, indexed by scope and then by name, plus a second index of the
 * attributes flagged FLAG_SHARED, grouped by scope. setAttribute either updates an existing entry
 * or creates a DefaultAttribute. Whenever the FLAG_SHARED bit changes, it keeps the shared index
 * in step, and it leaves validation, persistence and holder notification to DefaultAttribute.
 * Every read and write of either index happens while holding the attributesByScope lock. Readers
 * get new lists or maps that hold the same Attribute objects.
 */
package net.teldator.union.core.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.util.RecentSet;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public class AttributeManager {

    private static Logger logger = Logger.getLogger(AttributeManager.class);

    /**
     * Maps each scope to a HashMap of attribute name to Attribute. Scope maps are created on first
     * use and are not removed when they become empty.
     */
    private Map attributesByScope = new HashMap();/*<K:String scope,V:Map>>*/
    /**
     * Maps each scope to a RecentSet holding just that scope's FLAG_SHARED attributes. A scope's
     * entry is dropped once its set empties.
     */
    private Map sharedAttributesByScope = new HashMap();
    /**
     * Passed to every DefaultAttribute created here, and notified directly by notifyScopeChanged.
     */
    AttributeHolder holder;

    public AttributeManager(AttributeHolder holder) {
        this.holder = holder;
    }

    public Attribute setAttribute(String name, Object value, String scope, int flags) throws AttributeException {
        // A null scope is rejected here, whereas getAttribute treats null as global scope.
        if (scope == null)
            throw new AttributeException("Attempted to set attribute [" + name + "]" +
                    " with a scope of [null].  Use [Attribute.SCOPE_GLOBAL] if global scope is desired.");

        Attribute attribute = null;
        Object previousValue = null;

        synchronized (attributesByScope) {
            if (attributesByScope.containsKey(scope) && ((Map) attributesByScope.get(scope)).containsKey(name)) {
                attribute = (Attribute) ((Map) attributesByScope.get(scope)).get(name);
                // Only a change in the FLAG_SHARED bit touches the shared index. For example, old
                // flags 0xC (shared and persistent) and new flags 0x2 untrack the attribute;
                // updateFlags then also depersists it, because the persistent bit was dropped.
                if (((attribute.getFlags() & Attribute.FLAG_SHARED) != 0) && ((flags & Attribute.FLAG_SHARED) == 0))
                    untrackShared(attribute, scope);
                else if (((attribute.getFlags() & Attribute.FLAG_SHARED) == 0) && ((flags & Attribute.FLAG_SHARED) != 0))
                    trackShared(attribute, scope);
                ((DefaultAttribute) attribute).updateFlags(flags);
                // An existing attribute goes through setValue, so the immutable and server-only
                // checks apply to updates. Persistence and holder notification also happen there.
                attribute.setValue(value);
            } else {
                // A new attribute gets its first value through assignValue, which skips the
                // immutable check. It is placed in both indexes before that call, so the holder's
                // change callback can already look it up.
                attribute = new DefaultAttribute(name, scope, flags, holder);

                Map attributesOfScope = (Map) attributesByScope.get(scope);
                if (attributesOfScope == null) {
                    attributesOfScope = new HashMap();
                    attributesByScope.put(scope, attributesOfScope);
                }

                attributesOfScope.put(name, attribute);

                if ((flags & Attribute.FLAG_SHARED) != 0)
                    trackShared(attribute, scope);

                ((DefaultAttribute) attribute).assignValue(value);
            }
        }
        return attribute;
    }

    /**
     * Stores an already built attribute as it is: no value is assigned, nothing is persisted and
     * the holder is not notified. An entry with the same name in that scope is replaced in the
     * name map.
     */
    public void addAttribute(DefaultAttribute attribute) throws AttributeException {
        synchronized (attributesByScope) {
            Map attributesOfScope = (Map) attributesByScope.get(attribute.getScope());

            if (attributesOfScope == null) {
                attributesOfScope = new HashMap();
                attributesByScope.put(attribute.getScope(), attributesOfScope);
            }

            attributesOfScope.put(attribute.getName(), attribute);

            if ((attribute.getFlags() & Attribute.FLAG_SHARED) != 0)
                trackShared(attribute, attribute.getScope());
        }
    }

    public void removeAttribute(String name) throws AttributeException {
        removeAttribute(name, Attribute.SCOPE_GLOBAL);
    }

    /**
     * A missing scope or name does nothing. If depersisting fails, the attribute has already left
     * both indexes when the AttributeException is thrown, and the holder is not told of the
     * removal.
     */
    public void removeAttribute(String name, String scope) throws AttributeException {
        Attribute attribute = null;
        synchronized (attributesByScope) {
            Map attributesOfScope = (Map) attributesByScope.get(scope);

            if (attributesOfScope != null)
                attribute = (Attribute) attributesOfScope.remove(name);

            if (attribute != null) {
                if ((attribute.getFlags() & Attribute.FLAG_SHARED) != 0)
                    untrackShared(attribute, scope);
                if ((attribute.getFlags() & Attribute.FLAG_PERSISTENT) != 0) {
                    try {
                        ((DefaultAttribute) attribute).depersist();
                    } catch (DatasourceException ex) {
                        throw new AttributeException("Could not depersist " +
                                "attribute [" + name + "] in scope [" + scope + "].", ex);
                    }

                }
                // Notifies the holder through onRemoveAttribute, but only after the attribute has
                // left the indexes.
                attribute.remove();
            }
        }
    }

    public Object getAttributeValue(String name) {
        return getAttributeValue(name, Attribute.SCOPE_GLOBAL);
    }

    public Object getAttributeValue(String name, String scope) {
        Attribute attribute = getAttribute(name, scope);
        if (attribute == null)
            return null;
        return attribute.getValue();
    }

    public Attribute getAttribute(String name) {
        return getAttribute(name, Attribute.SCOPE_GLOBAL);
    }

    /**
     * A null scope means global scope. A NullPointerException during the lookup gives null, the
     * same as a miss.
     */
    public Attribute getAttribute(String name, String scope) {
        if (scope == null)
            scope = Attribute.SCOPE_GLOBAL;
        try {
            Attribute attribute = null;

            synchronized (attributesByScope) {
                if (attributesByScope.containsKey(scope)) {
                    attribute = (Attribute) ((Map) attributesByScope.get(scope)).get(name);
                }
            }
            return attribute;
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * Flattens all scopes into one new list; attributes with the same name in different scopes all
     * appear.
     */
    public List getAttributes() {
        List attributes;

        synchronized (attributesByScope) {
            attributes = new ArrayList();

            Iterator scopes = attributesByScope.values().iterator();

            while (scopes.hasNext())
                attributes.addAll(((Map) scopes.next()).values());
        }
        return attributes;
    }

    /**
     * Both levels are copied, so adding or removing entries in the result does not affect this
     * manager. The Attribute objects themselves are shared, so value or flag changes made through
     * them do affect it.
     */
    public Map getAttributesByScope() {
        Map attributesByScopeCopy = null;

        synchronized (attributesByScope) {
            attributesByScopeCopy = new HashMap();

            Iterator scopes = attributesByScope.entrySet().iterator();

            while (scopes.hasNext()) {
                Map.Entry scope = (Map.Entry) scopes.next();
                Map attributes = (Map) scope.getValue();
                Map attributesCopy = new HashMap();
                attributesCopy.putAll(attributes);
                attributesByScopeCopy.put(scope.getKey(), attributesCopy);
            }
        }
        return attributesByScopeCopy;
    }

    /**
     * Calls the holder's onChangeAttribute once for each attribute in the scope. The lock stays
     * held throughout, so the holder's callback runs inside it.
     */
    public void notifyScopeChanged(String scope) {
        synchronized (attributesByScope) {
            Map attributesWithASpecificScope = (Map) attributesByScope.get(scope);
            if (attributesWithASpecificScope != null) {
                Iterator attributes = attributesWithASpecificScope.values().iterator();
                while (attributes.hasNext()) {
                    holder.onChangeAttribute((Attribute) attributes.next());
                }
            }
        }
    }

    /**
     * Returns null when the global scope has never been used. It can return an empty map once all
     * global attributes have been removed, because removal keeps empty scope maps.
     */
    public Map getGlobalAttributes() {
        Map globals = null;
        synchronized (attributesByScope) {

            Map globalScopeAttributes = (Map) attributesByScope.get(Attribute.SCOPE_GLOBAL);
            if (globalScopeAttributes != null) {
                globals = new HashMap();
                Iterator entries = globalScopeAttributes.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry attr = (Map.Entry) entries.next();
                    globals.put(attr.getKey(), attr.getValue());
                }
            }
        }
        return globals;
    }

    /**
     * Returns the attributes whose flags contain all bits of the given flag.
     * FLAG_SHARED is answered from the shared attribute index, FLAG_IGNORE matches every attribute.
     *
     * @param scope the attribute scope, or null for all scopes
     * @param flag  the flag bits to match
     * @return a new list of the matching attributes
     */

    public List getAttributes(String scope, int flag) {
        List list = new ArrayList();

        // Only a query for exactly FLAG_SHARED uses the shared index. A combined query such as 0xC
        // (shared and persistent) goes through filterAttributes and matches flags 0x8|0x4|0x2,
        // because 0xE & 0xC equals 0xC.
        if (flag == Attribute.FLAG_SHARED) {
            if (scope == null) {
                synchronized (attributesByScope) {
                    Iterator attrSets = sharedAttributesByScope.values().iterator();
                    while (attrSets.hasNext()) {
                        Set attrSet = (Set) attrSets.next();
                        list.addAll(attrSet);
                    }
                }
            } else {
                synchronized (attributesByScope) {
                    Set attrSet = (Set) sharedAttributesByScope.get(scope);
                    if (attrSet != null)
                        list.addAll(attrSet);
                }
            }
        } else {
            // With no scope, the attributes of every scope are first collected into a temporary
            // list and then filtered.
            if (scope == null) {
                Collection attrs = new ArrayList();

                synchronized (attributesByScope) {
                    Iterator attrMaps = attributesByScope.values().iterator();
                    while (attrMaps.hasNext()) {
                        attrs.addAll(((Map) attrMaps.next()).values());
                    }
                }
                filterAttributes(list, attrs, flag);
            } else {
                synchronized (attributesByScope) {
                    Map attrScopes = (Map) attributesByScope.get(scope);

                    if (attrScopes != null)
                        filterAttributes(list, attrScopes.values(), flag);
                }
            }
        }
        return list;
    }

    /**
     * Callers already hold the attributesByScope lock. Removing the scope once its set is empty
     * keeps the index free of empty sets; a later shared query for that scope still returns an
     * empty list.
     */
    private void untrackShared(Attribute attr, String scope) {
        Set attrSet = (Set) sharedAttributesByScope.get(scope);
        if (attrSet != null) {
            attrSet.remove(attr);
            if (attrSet.isEmpty())
                synchronized (sharedAttributesByScope) {
                    sharedAttributesByScope.remove(scope);
                }
        }
    }

    /**
     * The RecentSet for a scope is created the first time a shared attribute is tracked in that
     * scope.
     */
    private void trackShared(Attribute attr, String scope) {
        Set attrSet = (Set) sharedAttributesByScope.get(scope);
        if (attrSet == null) {
            attrSet = new RecentSet();
            synchronized (sharedAttributesByScope) {
                sharedAttributesByScope.put(scope, attrSet);
            }
        }
        attrSet.add(attr);
    }

    /**
     * FLAG_IGNORE (0) adds every attribute. Any other mask needs all of its bits set: mask 0x8
     * accepts flags 0xA but not flags 0x6.
     */
    private void filterAttributes(List filtered, Collection attrs, int flag) {
        synchronized (attributesByScope) {
            Iterator attributes = attrs.iterator();
            while (attributes.hasNext()) {
                if (flag == Attribute.FLAG_IGNORE)
                    filtered.add(attributes.next());
                else {
                    Attribute attr = (Attribute) attributes.next();
                    if ((attr.getFlags() & flag) == flag)
                        filtered.add(attr);
                }
            }
        }
    }

    /**
     * Writes one Scope line for each scope, followed by one indented name=value|flags line for
     * each attribute. Flags print in decimal, so shared and persistent (0xC) appears as flags=12.
     */
    public void writeDiagnostics(DiagnosticWriter writer) {

        writer.write("Attributes:");
        synchronized (attributesByScope) {
            Iterator attributesByScopeIterator = attributesByScope.entrySet().iterator();
            while (attributesByScopeIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) attributesByScopeIterator.next();
                writer.write("Scope", (String) entry.getKey());

                Map attributesWithASpecificScope = (Map) entry.getValue();
                Iterator attributesWithASpecificScopeIterator = attributesWithASpecificScope.entrySet().iterator();
                while (attributesWithASpecificScopeIterator.hasNext()) {
                    Map.Entry attributeEntry = (Map.Entry) attributesWithASpecificScopeIterator.next();
                    Attribute attr = (Attribute) attributeEntry.getValue();
                    writer.write("    " + attr.getName() + "=" + attr.getValue() + "|flags=" + attr.getFlags());
                }
            }
        }
    }
}
