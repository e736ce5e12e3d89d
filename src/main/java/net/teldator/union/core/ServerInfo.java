/*
 * Holds the product name, server version and UPC version as constants, plus derived banner strings
 * used by the startup log. The static block runs once at class load. It builds a separator of
 * asterisks as long as the starting banner and splits the UPC version into its three numeric
 * parts.
 */
package net.teldator.union.core;

public class ServerInfo {
	private final static String productName = "Union Server";
	private final static String versionMajor = "2";
	private final static String versionMinor = "2";
	private final static String versionPatch = "0";	
	private final static String build = "97";
	
	private final static String upcVersion = "1.10.3";
	
	/**
	 * Evaluates to "Union Server 2.2.0 (build 97)".
	 */
	private final static String fullVersion = productName + " " + versionMajor + "." + versionMinor + "." + versionPatch + " (build " + build + ")";
	
	private final static String upcVersionString = "UPC Version: " + upcVersion;
	private final static String startingBanner = "*** Starting " + fullVersion + " ***";
	private final static String separator;
	
	private static int upcMajor, upcMinor, upcPatch;
		
	
	static {
		StringBuffer temp = new StringBuffer();
		char c = '*';
		// One asterisk per banner character, so the separator lines printed around the banner
		// match its width.
		for(int i = 0; i < startingBanner.length(); i++)
			temp.append(c);
		separator = temp.toString();
		// The dot is escaped because split takes a regular expression; "1.10.3" yields 1, 10 and
		// 3.
		String[] upcVersions = upcVersion.split("\\.");
		upcMajor = Integer.parseInt(upcVersions[0]);
		upcMinor = Integer.parseInt(upcVersions[1]);
		upcPatch = Integer.parseInt(upcVersions[2]);
	}
	
	public static String getUpcVersionString(){
		return upcVersionString;
	}
	
	public static String getVersionString(){
		return fullVersion;
	}

	public static String getSeparator() {
		return separator;
	}

	public static String getStartingBanner() {
		return startingBanner;
	}

	public static String getUpcVersion() {
		return upcVersion;
	}
	
	public static int getMajor() {
		return upcMajor;
	}
	
	public static int getMinor() {
		return upcMinor;
	}
	
	public static int getPatch() {
		return upcPatch;
	}
}
