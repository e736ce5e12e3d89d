package net.teldator.union.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.api.Client;

/**
 * This class provides support for handling the pipe-delimited data 
 * used in the UPC protocol.
 */
public class PipeUtil	{

	/**
	 * Splits a pipe-delimited string into a List containing the split units.
	 * This method takes a string in the format:
	 * 
	 * foo|bar|baz
	 * 
	 * And returns a List containing strings which were separated by pipes.
	 */
	public static List splitToList(String s)	{
		// Every pipe ends a field, so empty fields survive: "a||b" gives [a, "", b], "a|" gives
		// [a, ""], and "" gives [""].
		List list = new ArrayList();
		int start = 0;
		int end = s.indexOf('|');
		while(end != -1)	{
			if(end-start==1 && s.charAt(start)=='|') {
				list.add("");
				start = end; 
			} 
			else	{
				list.add(s.substring(start, end));
				start = end+1;
			}
			end = s.indexOf('|', start);
		}
		list.add(s.substring(start));
		return list;
	}
	
	/**
	 * This version of splitToList() executes faster than the List version
	 * but is not as flexible and does not handle errors. You must know 
	 * how many fields you are looking to extract from within this data. The
	 * array's length will be of a fixed length as well, so always be sure to
	 * check the field contents for null before using them.
	 */
	public static String[] splitToArray(String s, int fields)	{
		// Fields fill in order and unused slots stay null: "a|b" with fields 3 gives [a, b, null].
		// More than fields-1 pipes overruns the array and throws.
		String[] array = new String[fields];
		int start = 0;
		int end = s.indexOf('|');
		int i = 0;
		while(end != -1)	{
			if(end-start==1 && s.charAt(start)=='|') {
				array[i++] = "";
				start = end; 
			} 
			else	{
				array[i++] = s.substring(start, end);
				start = end+1;
			}
			end = s.indexOf('|', start);
		}
		array[i] = s.substring(start);
		return array;
	}

	/**
	 * Keys and values must be Strings. Output is key|value pairs in map iteration order, e.g.
	 * "a|1|b|2". A null or empty map gives "".
	 */
	public static String joinMap(Map map)	{
		if(map != null && !map.isEmpty())	{
			StringBuilder sb = new StringBuilder(64);
			for(Object o : map.entrySet())	{
				Map.Entry entry = (Map.Entry)o;
				sb.append((String)entry.getKey()).append('|').append(
						(String)entry.getValue()).append('|');
			}
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		} else return "";
	}
	
	/**
	 * Same layout as joinMap, with each Counter written as its decimal value.
	 */
	public static String joinCounterMap(Map map)	{
		if(map != null && !map.isEmpty())	{
			StringBuilder sb = new StringBuilder(64);
			for(Object o : map.entrySet())	{
				Map.Entry entry = (Map.Entry)o;
				sb.append((String)entry.getKey()).append('|').append(
						((Counter)entry.getValue()).toString()).append('|');
			}
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		} else return "";
		
	}
	
	public static String joinSet(Set set, String separator)	{
		StringBuilder sb = new StringBuilder(64);
		for(Iterator it=set.iterator(); it.hasNext(); )	{
			sb.append((String)it.next()).append(separator);
		}
		// Trims only the trailing separator; an empty set gives "".
		if(sb.length() > 0) sb.delete(sb.length()-separator.length(), sb.length());
		return sb.toString();
	}
	
	public static String joinClientIds(Set clients, String separator)	{
		StringBuilder sb = new StringBuilder(64);
		for(Iterator it=clients.iterator(); it.hasNext(); )	{
			sb.append(((Client)it.next()).getClientID()).append(separator);
		}
		if(sb.length() > 0) sb.delete(sb.length()-separator.length(), sb.length());
		return sb.toString();
	}

}
