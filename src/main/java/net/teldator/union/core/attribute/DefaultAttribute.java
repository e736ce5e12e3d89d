/*
 * Holds one attribute's name, value, scope and flags, plus the holder it belongs to. setValue
 * checks FLAG_IMMUTABLE and FLAG_SERVER_ONLY and then calls assignValue. With FLAG_EVALUATE,
 * assignValue evaluates the new value as a JavaScript expression in which %v stands for the
 * current number. assignValue then saves the attribute through the server's persistence manager if
 * it is persistent, and finally notifies the holder. Equality and hashing depend only on scope and
 * name. Serialization writes name, value, scope and flags.
 */
package net.teldator.union.core.attribute;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.teldator.union.api.Account;
import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Union;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.exception.AttributeException;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.exception.EvaluationFailedAttributeException;
import net.teldator.union.core.exception.ImmutableAttributeException;
import net.teldator.union.core.exception.ServerOnlyAttributeException;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.persistence.union.PersistentAttribute;

import org.apache.log4j.Logger;

/**
 * A DefaultAttribute is a dictionary entry associated with a server, room, client or account object.
 * All attributes are associated with a holder by the AttributeHolder instance,
 * but attributes may be globally scoped to make them visible to all users
 * of the server.
 */

public class DefaultAttribute
        implements Externalizable, Attribute {

    private static Logger logger = Logger.getLogger(DefaultAttribute.class);

    /**
     * Chooses the branch in persist and depersist. A null holderType makes those switches throw
     * NullPointerException, so it must be set before a persistent change. It is set either from
     * the holder's class or through setHolderType.
     */
    private AttributeHolderType holderType;

    private String name;
    private Object value;
    /**
     * An empty scope represents global scope
     */
    private String scope;
    /**
     * Defaults to FLAG_NONE (0x2) for instances built with the no-argument constructor.
     */
    private int flags = FLAG_NONE;
    /**
     * Uses -1 to mean not yet computed. Once computed, the value is kept, so later setName or
     * setScope calls do not change the hash.
     */
    private int cachedHashCode = -1;
    private AttributeHolder holder;

    /**
     * @see #isRemote()
     */
    private boolean remote;

    /**
     * Null if no engine is registered under the name js; evaluated assignments then fail.
     */
    private static ScriptEngine scriptEngine;
    /**
     * Read once, when the class initialises, so the Union server must exist before this class is
     * first used.
     */
    private static LocalServer server;

    public static final String PASSWORD_ATTRIBUTE_NAME = "_PASSWORD";

    private PersistentAttribute persistenceMetadata;

    // Static init
    static {
        ScriptEngineManager engineManager = new ScriptEngineManager();
        scriptEngine = engineManager.getEngineByName("js");
        server = Union.getInstance().getServer();
    }

    /**
     * Used by Externalizable deserialization; holder and holderType stay unset until their setters
     * are called.
     */
    public DefaultAttribute() {
    }

    /**
     * Creates a new Attribute instance.  The holder type is determined
     * from the class of the holder.
     *
     * @param name   The name of the attribute.
     * @param scope  The scope of the attribute.
     * @param flags  The attribute flags.
     * @param holder The instance to which the attribute will belong.
     */
    public DefaultAttribute(String name, String scope, int flags, AttributeHolder holder) {
        this.name = name;
        this.flags = flags;
        this.scope = scope;
        this.holder = holder;
        if (this.holder instanceof LocalClient)
            this.holderType = AttributeHolderType.CLIENT;
        else if (this.holder instanceof LocalRoom)
            this.holderType = AttributeHolderType.ROOM;
        else if (this.holder instanceof LocalServer)
            this.holderType = AttributeHolderType.SERVER;
        else if (this.holder instanceof UserAccount)
            this.holderType = AttributeHolderType.ACCOUNT;
    }


    public void setHolderType(AttributeHolderType holderType) {
        this.holderType = holderType;
    }

    public void setHolder(AttributeHolder h) {
        holder = h;
    }

    /**
     * Public constructor.
     */
    public DefaultAttribute(String name, Object value, String scope, int flags) {
        // Stores the value directly, with no evaluation, persistence or holder notification; no
        // holder or holder type is set.
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setRawValue(Object value) {
        this.value = value;
    }

    /**
     * Sets the flags directly, without checks or persistence.
     */
    public void assignFlags(int flags) {
        this.flags = flags;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns an empty string for a null value instead of the text null.
     */
    public String nullSafeGetValue() {
        try {
            if (value == null)
                return "";
            else
                return value.toString();
        } catch (NullPointerException ex) {
            return "";
        }
    }

    public void setValue(Object newValue)
            throws AttributeException {
        if ((flags & FLAG_IMMUTABLE) != 0)
            throw new ImmutableAttributeException();

        // The server-only check applies only while a request is being handled and that request is
        // a client or room attribute set. Server-side code with no current request passes.
        if ((flags & FLAG_SERVER_ONLY) != 0 && server.getCurrentRequest() != null)
            if (server.getCurrentRequest().getUPCMessage().getMethod().equals(UPCMethod.C2S_SET_CLIENT_ATTR.id) ||
                    server.getCurrentRequest().getUPCMessage().getMethod().equals(UPCMethod.C2S_SET_ROOM_ATTR.id)) {

                throw new ServerOnlyAttributeException();

            }
        assignValue(newValue);
    }

    /**
     * Sets the value of the attribute without the immutable and
     * server-only checks done by setValue.
     */
    public void assignValue(Object newValue) throws AttributeException {
        // Example: current value 5 and new value %v+1 give the expression 5.0+1. With no current
        // value, %v becomes 0. A current value that is not numeric fails in parseDouble and is
        // rethrown as EvaluationFailedAttributeException.
        if ((flags & FLAG_EVALUATE) != 0) {
            if (scriptEngine == null)
                throw new EvaluationFailedAttributeException("No Javascript ScriptEngine available. Cannot evaluate.");
            // Synchronized on the shared engine so the read, evaluate and write of value is not
            // interleaved with another evaluated assignment, to this or any other attribute.
            synchronized (scriptEngine) {
                // Input containing any letter other than v, or any character outside the allowed
                // set, is refused before it reaches the engine.
                if (isSafeExpression(newValue.toString())) {
                    try {
                        String strVal = null;
                        if (value == null)
                            strVal = newValue.toString().replace("%v", 0 + "");
                        else {
                            Double currentNumber = Double.parseDouble(value.toString());
                            strVal = newValue.toString().replace("%v", currentNumber + "");
                        }
                        // The stored value is the string form of the engine's result, not a
                        // number.
                        value = scriptEngine.eval(strVal).toString();
                    } catch (Exception ex) {
                        throw new EvaluationFailedAttributeException("", ex);
                    }
                } else
                    throw new EvaluationFailedAttributeException();
            }
        } else
            value = newValue;
        // If saving fails, the in-memory value has already changed and the holder is not notified.
        if ((flags & FLAG_PERSISTENT) != 0) {
            try {
                persist();
            } catch (DatasourceException ex) {
                throw new AttributeException("Could not persist attribute [" + name + "] in scope [" + scope + "].", ex);
            }
        }

        if (holder != null)
            holder.onChangeAttribute(this);
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The holder is notified only when the FLAG_SHARED bit is newly turned on. For example, 0x2 to
     * 0x6 notifies, but 0x6 to 0x2 does not. The attribute is saved afterwards whenever the
     * resulting flags include FLAG_PERSISTENT.
     */
    public void setFlags(int flags)
            throws AttributeException {
        if (((this.flags & FLAG_SHARED) == 0) &&
                (flags & FLAG_SHARED) != 0) {
            updateFlags(flags);

            if (holder != null)
                holder.onChangeAttribute(this);
        } else
            updateFlags(flags);
        if ((this.flags & FLAG_PERSISTENT) != 0) {
            try {
                persist();
            } catch (DatasourceException ex) {
                throw new AttributeException("Could not persist attribute [" + name + "] in scope [" + scope + "].", ex);
            }
        }
    }

    public void setIsRemote(boolean isRemote) {
        this.remote = isRemote;
    }

    public boolean isRemote() {
        return remote;
    }

    /**
     * No CLIENT case exists, so nothing is saved for attributes held by clients, even when they
     * carry FLAG_PERSISTENT.
     */
    private void persist() throws DatasourceException {
        switch (holderType) {
            case ROOM:
                LocalRoom room = (LocalRoom) holder;
                server.getPersistenceManager()
                        .saveRoomAttribute(room, this);
                break;

            case SERVER:
                server.getPersistenceManager()
                        .saveServerAttribute(this);
                break;

            case ACCOUNT:
                Account account = (Account) holder;
                server.getPersistenceManager()
                        .saveAccountAttribute(account, this);
                break;
        }
    }

    /**
     * Mirrors persist: the room, server or account record is removed, and CLIENT holders fall
     * through with no effect.
     */
    public void depersist() throws DatasourceException {
        switch (holderType) {
            case ROOM:
                LocalRoom room = (LocalRoom) holder;
                server.getPersistenceManager()
                        .removeRoomAttribute(room, this);
                break;

            case SERVER:
                server.getPersistenceManager()
                        .removeServerAttribute(this);
                break;
            case ACCOUNT:
                Account account = (Account) holder;
                server.getPersistenceManager()
                        .removeAccountAttribute(account, this);
                break;
        }
    }

    /**
     * The server-only check looks at the current flags, not the new ones. When FLAG_PERSISTENT is
     * dropped, the new flags are stored before the stored copy is removed. Adding FLAG_PERSISTENT
     * saves nothing here; setFlags or the next value assignment does the save.
     */
    public void updateFlags(int flags) throws AttributeException {
        if ((this.flags & FLAG_SERVER_ONLY) != 0
                && server.getCurrentRequest() != null) {

            if (server.getCurrentRequest().getUPCMessage().getMethod().equals(UPCMethod.C2S_SET_CLIENT_ATTR.id) ||
                    server.getCurrentRequest().getUPCMessage().getMethod().equals(UPCMethod.C2S_SET_ROOM_ATTR.id)) {
                throw new ServerOnlyAttributeException();
            }
        }

        if (((this.flags & FLAG_PERSISTENT) != 0) && ((flags & FLAG_PERSISTENT) == 0)) {
            this.flags = flags;
            try {
                depersist();
            } catch (DatasourceException ex) {
                throw new AttributeException("Could not depersist attribute [" + name + "] in scope [" + scope + "].", ex);
            }

        } else
            this.flags = flags;
    }

    /**
     * Needs a holder; the holder is responsible for any cleanup after removal.
     */
    public void remove() {
        holder.onRemoveAttribute(this);
    }

    /**
     * Character.isLetter also matches non-ASCII letters, so those are refused as well. For
     * example, %v*2 passes, while Math.max(1,2) is refused at the M.
     */
    private boolean isSafeExpression(String expr) {
        boolean safe = true;
        for (int i = 0; i < expr.length(); i++) {
            if (Character.isLetter(expr.charAt(i)) && 'v' != expr.charAt(i)) {
                safe = false;
                break;
            }
            // only digits, arithmetic and comparison operators and the %v placeholder may reach the script engine
            if (!Character.isLetter(expr.charAt(i)) && "0123456789.+-*/%()<>=!&|^~?: \t".indexOf(expr.charAt(i)) < 0) {
                safe = false;
                break;
            }
        }
        return safe;
    }

    /**
     * Needs a non-null value.
     */
    public String getValueClassName() {
        return value.getClass().getName();
    }

    public String getScope() {
        return scope;
    }

    public PersistentAttribute getPersistence() {
        return persistenceMetadata;
    }

    public void setPersistence(PersistentAttribute metadata) {
        persistenceMetadata = metadata;
    }

    /**
     * Example: scope lobby and name score hash the string lobby|score.
     */
    public int hashCode() {
        if (cachedHashCode == -1)
            cachedHashCode = (scope + "|" + name).hashCode();
        return cachedHashCode;
    }

    /**
     * Matches any Attribute with the same name and scope, whatever its value or flags, which is
     * consistent with hashCode.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj instanceof Attribute) {
            Attribute otherAttr = (Attribute) obj;
            return (otherAttr.getName().equals(getName()) &&
                    otherAttr.getScope().equals(getScope()));
        } else
            return false;
    }

    /**
     * Reads the fields in the order writeExternal wrote them. holder, holderType, remote and the
     * persistence metadata are not restored.
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        name = in.readUTF();
        value = in.readObject();
        scope = in.readUTF();
        flags = in.readInt();
    }

    public void writeExternal(ObjectOutput out)
            throws IOException {
        // writeUTF cannot take null, so name and scope must be set before serialization.
        out.writeUTF(name);
        out.writeObject(value);
        out.writeUTF(scope);
        out.writeInt(flags);
    }
}
