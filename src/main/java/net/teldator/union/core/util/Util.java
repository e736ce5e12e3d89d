/*
 * Static helpers that split dot-qualified names and check qualifier and room ID strings for
 * wildcard use.
 */
package net.teldator.union.core.util;

/**
 * This class holds miscellaneous utility methods that do not fit
 * thematically into any other utility category.
 */
public class Util	{

	/**
	 * Example: "a.b.C" gives "a.b", and a name with no dot gives "".
	 */
	public static String getQualiferFromFQName(String fqName)	{
	    return fqName.indexOf(".") != -1 ? fqName.substring(0, fqName.lastIndexOf(".")) : "";    
	}
	
	/**
	 * Example: "a.b.C" gives "a.b.*", and a dotless name gives "*".
	 */
	public static String getQualiferScopeFromFQName(String fqName)	{
	    return fqName.indexOf(".") != -1 ? fqName.substring(0, fqName.lastIndexOf(".")) + ".*" : "*";    
	}
	
	public static String getSimplifiedFromFQName(String fqName)	{
	    return fqName.indexOf(".") != -1 ? fqName.substring(fqName.lastIndexOf(".")+1) : fqName;    
	}
		
	/**
	 * Accepts a non-null string with no '*', a lone "*", or one ending in ".*". Anything ending in
	 * "." is rejected. Example: "a.*" passes, while "a*" and "a." fail.
	 */
	public static boolean isValidQualifier(String qualifier)	{
	    return qualifier != null && (qualifier.indexOf("*") == -1 || qualifier.length() <= 1 || qualifier.endsWith(".*")) && !qualifier.endsWith(".");
	}
	
	public static boolean isValidRoomID(String roomID)	{
		return roomID.indexOf("*") == -1;
	}
}
