/*
 * Holds a module declaration: an optional id, a source, a type that must be class or script, and
 * name/value attributes. ServerConfig fills it from XML, then calls validate before it keeps the
 * module. writeExternal and readExternal must handle the fields in the same order: id, type,
 * source, then the attribute map.
 */
package net.teldator.union.core.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class ModuleDef implements Externalizable {
	private String id;
	private String type;
	private String source;
	private Map attributes = new HashMap();
	
	public static final String CLASS = "class";
	public static final String SCRIPT = "script";
	public static final String ATTR_SCRIPT_FILE = "_script_file";
	
	public ModuleDef() {
	}
	
	public void setID(String id) {
		this.id = id;
	}
	
	public String getID() {
		return id;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		// Lowercased so that validate still matches values such as "Class" or "SCRIPT" against the
		// constants; null stays null and then fails validate.
		this.type = type == null ? null : type.toLowerCase();
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSource() {
		return source;
	}
	
	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	public Map getAttributes() {
		return attributes;
	}

	public void validate() throws Exception {
		if(type == null || (!CLASS.equals(type) && !SCRIPT.equals(type)))
			throw new Exception("source must have attribute type and it must have value of class or script.");
		if(source == null)
			throw new Exception("source not present or no value given.");
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readUTF();
		type = in.readUTF();
		source = in.readUTF();
		attributes = (HashMap)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// A null id is written as an empty string, so after readExternal it comes back as ""
		// rather than null.
		if(id == null)
			out.writeUTF("");
		else
			out.writeUTF(id);		
		out.writeUTF(type);
		out.writeUTF(source);
		out.writeObject(attributes);
	}
}
