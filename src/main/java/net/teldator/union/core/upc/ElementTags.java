package net.teldator.union.core.upc;

/**
 * This class contains the tag strings of elements within the UPC, along with
 * a few combined tags used when building messages.
 */
public class ElementTags	{
	
	/**
	 * Combined tags join two adjacent tags, e.g. UNION_MEMBER_OPEN is "<U><M>" and
	 * LISTENER_UNION_CLOSE is "</L></U>".
	 */
	public static final String 
		UNION_OPEN = "<U>",
		UNION_CLOSE = "</U>",
		ROOM_OPEN = "<R>",
		ROOM_CLOSE = "</R>",
		MEMBER_OPEN = "<M>", 
		MEMBER_CLOSE = "</M>",
		LISTENER_OPEN = "<L>", 
		LISTENER_CLOSE = "</L>",
		ACTION_OPEN = "<A>",
		ACTION_CLOSE = "</A>",
		UNION_MEMBER_OPEN = UNION_OPEN + MEMBER_OPEN,
		MEMBER_LISTENER_SEPARATOR = MEMBER_CLOSE + LISTENER_OPEN,
		LISTENER_UNION_CLOSE = LISTENER_CLOSE + UNION_CLOSE;

}
