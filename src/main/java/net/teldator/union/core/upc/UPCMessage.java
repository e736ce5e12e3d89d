package net.teldator.union.core.upc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Represents a UPC request or response.  A serialized string can be generated
 * via {@link #toString}.
 */
public class UPCMessage implements Externalizable {

    /**
     * Used only to log failures during externalization, which are then thrown as IOException.
     */
    private static Logger log = Logger.getLogger(UPCMessage.class);
    /**
     * A <code>UPCMessage</code> for the client ready method, without args.
     */
    public static final UPCMessage MSG_CLIENT_READY = new UPCMessage(UPCMethod.S2C_CLIENT_READY.id);

    /**
     * The UPC arg delimiter.  <code>RS</code> value: <code>|</code>
     */
    public static final String RS = "|";

	/**
	 * The UPC method ID of this message.
	 */
    protected String method = null;

	/**
	 * The arguments of this message.
	 */
    protected ArrayList args = new ArrayList();

	/**
	 * Cached result of {@link #toString}; cleared whenever the message changes.
	 */
	private String cachedText = null;

	/**
	 * Filled only by toString, always together with cachedText, so the two stay in step.
	 */
	private byte[] cachedBytes = null;
	
    /**
     * Constructs an empty UPCMessage.
     */
    public UPCMessage() {
		
	}

	/**
	 * Constructs a <code>UPCMessage</code> instance.
	 * @param method The method ID associated with the message.
	 */
	public UPCMessage(String method) {
		this.method = method;
	}
    

	/**
	 * Inserts a string argument at the specified index.
	 *
	 * @param index The index at which the value will be inserted.
	 * @param arg The string argument to add to the message.
	 */
	public void insertArg(int index, String arg) {
		// Throws IndexOutOfBoundsException unless 0 <= index <= argSize().
		args.add(index, arg);
		cachedText = null;
	}

	/**
	 * Sets the UPC method ID of the message.
	 *
	 * @param method the UPC method ID of the message.
	 */
	public void setMethod(String method) {
		this.method = method;
		cachedText = null;
	}

	/**
	 * Returns the UPC method ID of the message.
	 *
	 * @return the UPC method ID of the message.
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the arguments of the message.
	 *
	 * @param args An <code>ArrayList</code> of <code>String</code>
	 * values contained within the payload.
	 */
	public void setArgs(ArrayList args) {
		// The list is kept, not copied; mutating it afterwards does not clear cachedText, so
		// toString may return stale text.
		this.args = args;
		cachedText = null;
	}

	/**
	 * Removes the specified argument from the list of arguments of the message.
	 *
     * @param index The index of the argument to remove.
	 */
	public void removeArg(int index) {
		// Later arguments shift down by one index.
		args.remove(index);
		cachedText =null;
	}

    /**
     * Checks to see if the element at the specified index is empty.
     *
     * @param index The index of the element to check.
     * @return True if the element's text is empty, null, or the index is out
     *         of bounds; false otherwise.
     */
    public boolean isEmptyArg(int index) {
        // Also true for null arguments and out-of-range indexes, since getArgText maps both to "".
        if("".equals(getArgText(index))) return true;
        return false;
    }
	/**
	 * Sets the specified argument.
	 *
	 * @param index The index at which the value will be set.
	 * @param value The string argument to set.
	 */
	public void setArg(int index, String value) {
		// Throws IndexOutOfBoundsException unless 0 <= index < argSize().
		args.set(index, value);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(boolean value) {
		addArg(String.valueOf(value), false);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(boolean value, boolean cdata) {
		addArg(String.valueOf(value), cdata);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(int value) {
		addArg(String.valueOf(value), false);
		cachedText = null;
	}
	
	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(int value, boolean cdata) {
		addArg(String.valueOf(value), cdata);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(float value) {
		addArg(String.valueOf(value), false);
		cachedText = null;
	}
	
	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(float value, boolean cdata) {
		addArg(String.valueOf(value), cdata);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(long value) {
		addArg(String.valueOf(value), false);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(long value, boolean cdata) {
		addArg(String.valueOf(value), cdata);
		cachedText = null;
	}
	
	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(double value) {
		addArg(String.valueOf(value), false);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(double value, boolean cdata) {
		addArg(String.valueOf(value), cdata);
		cachedText = null;
	}

	/**
	 * Overloaded convenience method.  Calls {@link #addArg(String,boolean)}.
	 */
	public void addArg(String argument) {
		addArg(argument, false);
		cachedText = null;
	}

	/**
	 * With cdata true, "a<b" is stored as "<![CDATA[a<b]]>"; getArgText returns the inner text.
	 */
	public void addArg(String argument, boolean cdata) {
		if(cdata) {
			args.add("<![CDATA[" + argument + "]]>");
		}
		else {
			args.add(argument);
		}
		cachedText = null;
	}
	
	/**
	 * Used to retrieve the actual String value of an argument.  CDATA wrappers
	 * will be stripped and the inner text will be returned.
	 */
	public String getArgText(int index) {
		try {
			String arg = (String)args.get(index);
			if (arg == null) {
				return "";
			}
			else if (!arg.startsWith("<![CDATA[")) {
				return arg;
			}
			else {
				// Strips the 9-character "<![CDATA[" prefix and the 3-character "]]>" suffix:
				// "<![CDATA[abc]]>" gives "abc".
				return arg.substring(9, arg.length() - 3);
			}
		}
		catch(IndexOutOfBoundsException e) {
			// Out-of-range indexes yield "" instead of throwing.
			return "";
		}
	}

	/**
	 * Used to retrieve the unaltered source value of an argument.  CDATA
	 * wrappers are kept.
	 */
	public String getArgSource(int index) {
		try {
			String arg = (String)args.get(index);
			if (arg != null) {
				return arg;
			}
			else {
				return "";
			}
		}
		catch(IndexOutOfBoundsException e) {
			return "";
		}
	}
	
	/**
	 * Returns a new list, so changing it leaves this message untouched. With source true, CDATA
	 * wrappers stay; otherwise they are stripped.
	 */
	public ArrayList getArgs(boolean source) {
		ArrayList alist = new ArrayList();
		for(int i = 0; i < args.size(); i++) {
			if (!source) {
				alist.add(getArgText(i));
			}
			else {
				alist.add(getArgSource(i));
			}
		}
		return alist;
	}

	/**
	 * Checks that the message has a method ID.
	 *
	 * @return True if the method is set.  False otherwise.
	 */
	public boolean validate() {
		// Only the method is checked; arguments are not inspected.
		if (method == null)
			return false;

		return true;
	}

	/**
	 * Return the number of arguments in this Upc Message.
	 *
	 * @return The number of arguments in this Upc Message.
	 */
	public int argSize() {
		return args.size();
	}

	/**
	 * Returns a formatted <code>String</code> representing the message.
	 * The format is that of {@link #toString}, but the method is shown with
	 * the name of the UPC method along with its ID, where known.
     *
	 * @return A human-readable <code>String</code> representing the message.
	 */
	public String toHuman() {
		StringBuilder xml = new StringBuilder(128);

		UPCMethod knownMethod = UPCMethod.getMethod(method);
        // Falls back to the raw method ID when the ID is unknown to UPCMethod.
        String methodFriendlyString = (knownMethod == null?method:knownMethod.name() + "(" + method + ")");

		// UPC Header
		xml.append("<U>");

		// Request Method Node
		xml.append("<M>").append(methodFriendlyString).append("</M>");

		// Argument List
		xml.append("<L>");
		for (int i = 0; i < args.size(); i++) {
			// Arg 'i' Node
			xml.append("<A>").append(getArgSource(i)).append("</A>");
		}
		xml.append("</L>");
		xml.append("</U>");

		return xml.toString();
	}


	/**
	 * <p>Returns a formatted <code>String</code> representing the message.
	 * The result is cached until the message is changed.</p>
	 *
	 * <p>The format of the returned method call <code>String</code>
	 * is as follows:</p>
	 *
	 * <pre>
	 * <U>            // UPC  Header
	 *	<M></M>       // UPC  Request Method
	 *  <L>           // List Header
	 *		<A></A>   // Arg  '0' Node
	 *		<A></A>   // Arg  '1'
	 *		<A></A>   // Arg  'n'
	 *	</L>
	 *	</U>
	 * </pre>
	 *
	 * @return A formatted <code>String</code> representing the message.
	 */
	public String toString() {

		// Any mutator that clears cachedText forces a rebuild here. Method "X" with args "a","b"
		// gives "<U><M>X</M><L><A>a</A><A>b</A></L></U>".
		if (cachedText == null) {

			StringBuilder xml = new StringBuilder(128);

			// UPC Header
			xml.append("<U>");

			// Request Method Node
			xml.append("<M>");
			// A null method is appended as the text "null".
			xml.append(method);
			xml.append("</M>");

			// Argument List
			xml.append("<L>");

			for (int i = 0; i < args.size(); i++) {
				// Arg 'i' Node
				xml.append("<A>");
				// Source form keeps CDATA wrappers, so CDATA content reaches the output unescaped.
				xml.append(getArgSource(i));
				xml.append("</A>");
			}

			xml.append("</L>");
			xml.append("</U>");

			cachedText = xml.toString();
			// Uses the platform default charset.
			cachedBytes = cachedText.getBytes();
		}

		return cachedText;
	}
	
	public byte[] toBytes() {
		if (cachedText == null) {
			// Called for its side effect of filling cachedBytes; the returned text is not needed.
			this.toString();
		}
		return cachedBytes;
	}
    
    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in) throws IOException {
        // Any failure is logged and thrown as IOException, so the stream's reader fails too.
        try {
            method = in.readUTF();

            int numArgs = in.readInt();
            for (int i = 0; i < numArgs; i++) {
                // Appends to the list created by the field initializer, which is empty on a
                // freshly constructed instance.
                args.add(in.readUTF());
            }
            cachedText = null;
        } catch (Exception e) {
            log.error("Error reading deserializing UPCMessage.", e);
            throw new IOException("Error deserializing UPCMessage.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            // The layout is method, argument count, then each argument in source form;
            // readExternal reads it back in the same order.
            out.writeUTF(method);
            out.writeInt(args.size());
            for (int i = 0; i < args.size(); i++) {
                out.writeUTF((String)args.get(i));
            }
        } catch (Exception e) {
            log.error("Error reading serializing UPCMessage.", e);
            throw new IOException("Error serializing UPCMessage.", e);
        }
    }
}
