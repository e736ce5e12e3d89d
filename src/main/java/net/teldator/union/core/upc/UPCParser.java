package net.teldator.union.core.upc;

public final class UPCParser {
	
	/** The start of a CDATA section. */
	private static final String CDATA_START = "<![CDATA[";
	
	/** The entity used when escaping "<". */
	private static final String ENTITY_LT = "&lt;";
	
	/** The entity used when escaping ">". */
	private static final String ENTITY_GT = "&gt;";
	
	/** The entity used when escaping "&". */
	private static final String ENTITY_AMP = "&amp;";
	
	/** The entity used when escaping doublequotes. */
	private static final String ENTITY_QUOT = "&quot;";
		
	/** Makes sure that UPCParser objects cannot be instantiated. */
	private UPCParser() { }
	
	/** Turns a UPC String into a UPCMessage. */
	public static UPCMessage parse(String msgString) throws UpcException {
		UPCMessage msg = new UPCMessage();
        try {	   
			// Extract the method
			int idStart = 6;
			// The id is read from index 6 up to the first "</M>". The message must open with
			// exactly six characters before the id, or the id comes out shifted.
			int idEnd = msgString.indexOf("</M>", 0);
			String id = msgString.substring(idStart, idEnd);
			
			// Set the id
			msg.setMethod(id);
			
			// Find the first occurance of the <A> tag.
			int argStart = msgString.indexOf("<A>", idEnd);
			
			// Loop through arguments.
			while(argStart != -1) {
				// Find corresponding close tag.
				int argEnd = msgString.indexOf("</A>", argStart);
				// Extract the arg.
				String arg = msgString.substring((argStart+3), argEnd);
				// Add to UPC msg.
				msg.addArg(arg);
				// Find next arg.
				argStart = msgString.indexOf("<A>", argEnd);
			} 
		} catch (Exception e) {
			// A null input, a missing "</M>" or an unclosed "<A>" makes indexOf return -1 and
			// substring throw. Every such failure is rethrown here with the raw message text.
			throw new UpcException("XML error parsing UPC [" + msgString + "]", e);
		}
		return msg;
	}	
}
