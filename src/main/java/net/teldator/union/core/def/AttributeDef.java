package net.teldator.union.core.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.teldator.union.core.attribute.Attribute;

/**
 * This class models a Union attribute as declared in a Union configuration
 * file.
 */
public class AttributeDef implements Externalizable {
	/**
	 * Identity is the name alone. equals and hashCode ignore value and flags, so a HashSet keeps
	 * only the first AttributeDef added under a given name.
	 */
	private String name;
	private Object value;
	private int flags;
	
	/**
	 * Both shorter constructors default flags to Attribute.FLAG_NONE.
	 */
	public AttributeDef() {
		this(null, null, Attribute.FLAG_NONE);
	}

	public AttributeDef(String name, String value) {
		this(name, value, Attribute.FLAG_NONE);
	}
	
	public AttributeDef(String name, Object value, int flags) {
		this.name = name;
		this.value = value;
		this.flags = flags;
	}
	
	/**
	 * Gets the name of this attribute.
	 * @return String The name of the attribute represented by this object.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of this attribute.
	 * @param name The name of the attribute represented by this object.
	 */	
	public void setName(String name) {
		this.name = name;
	}	
	
	/**
	 * The value of this <code>AttributeDef</code>'s attribute.
	 * @return Object The value of this <code>AttributeDef</code>'s attribute.
	 */
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * A set of flags for this <code>AttributeDef</code>.
	 * @return The flags of this attribute.
	 */
	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void validate() throws Exception {
		if(name == null) throw new Exception("Attribute name cannot be null.");
	}

	/**
	 * Requires a non-null name, which is what validate() checks.
	 */
	public int hashCode() {
		return name.hashCode();
	}	
	
	public boolean equals(Object o) {
		if(o instanceof AttributeDef) {
			AttributeDef attr = (AttributeDef)o;
			if(name.equals(attr.name)) {
				return true;
			}
		}
		return false;		
	}

	/**
	 * Reads the fields in the order writeExternal writes them: name, value, flags.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = in.readUTF();
		value = in.readObject();
		flags = in.readInt();
	}

	/**
	 * writeUTF needs a non-null name.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(name);
		out.writeObject(value);
		out.writeInt(flags);
	}
}
