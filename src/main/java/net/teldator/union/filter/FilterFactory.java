package net.teldator.union.filter;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;
import net.teldator.union.filter.rules.AndFilter;
import net.teldator.union.filter.rules.AttributeFilter;
import net.teldator.union.filter.rules.OrFilter;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * The factory for creating filters objects from the XML the client sends.
 * Includes a caching mechanism for the created filters.
 */
public class FilterFactory 
{
	private static Logger logger = Logger.getLogger(FilterFactory.class);
	
	private static XMLInputFactory2 inputFactory = 
		(XMLInputFactory2) XMLInputFactory2.newInstance();
	
	private static CacheManager cacheManager;
	private static Cache filterCache;
	
	/**
	 * This block runs before the cache block and before any create call, so every reader is built
	 * with these settings.
	 */
	static
	{
		// The XML comes from clients: no DTDs or external entities
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}
	
	static 
	{
		try
		{
			// If cache creation fails, filterCache stays null and every call parses the XML again.
			cacheManager = CacheManager.create();
			
			// max 100 unique filters cache, LFU eviction
			//  non-overflow to disk
			//  eternal, so the 60 second timeouts don't apply
			filterCache = new Cache("filterCache", 100, MemoryStoreEvictionPolicy.LFU,
					false, "", true, 60, 60, false, 60, null);
			
			cacheManager.addCache(filterCache);
		}
		catch (CacheException e)
		{
			logger.error("FilterFactory unable to create filter cache.  Performance may be severly impacted when using filters.", e);
		}
	}
	
	public static final String COMPOUND_TYPE = "A";
	
	/**
	 * Creates a new filter from an XML filter string on the incoming
	 * connection.
	 * 
	 * @param xml_orig the filter XML; may be null
	 * @return the filter, or null if there is none or the XML can't be read
	 */
	public static Filter create(String xml_orig)
	{
		if (xml_orig != null && !"".equals(xml_orig))
		{			
			//check cache
			if (filterCache != null)
			{
				// The key is the exact XML text, so strings that differ only in whitespace or
				// attribute order are cached separately. Every caller with the same text gets the
				// same Filter instance.
				Element e = filterCache.get(xml_orig);
				if (e != null)
				{
					return (Filter)e.getObjectValue();
				}
				//else we will build it below
			}
			
			// the resulting filter
			Filter filter = null;
			int evtType = 0;
		
			try 
			{
				StringReader in = new StringReader(xml_orig);
	
	            XMLStreamReader2 r = (XMLStreamReader2) inputFactory.createXMLStreamReader(in);
				
				// Reads to the end of the document. When several f or fs elements appear, the last
				// one built is kept.
				while(r.hasNext())
				{
					evtType = r.next();
					
					switch(evtType)
					{
						case XMLStreamConstants.START_ELEMENT:
							
							// <f ...> or <fs ...>
							String elemName = r.getName().toString();
							
							if ("f".equals(elemName))
							{
								// <f b="A">
								// uses the attr value
								filter = createFromAttribute(r.getAttributeValue(0), r);
							}
							else if ("fs".equals(elemName))
							{
								// <fs b="op">
								filter = new FilterSet(r);
							}
							break;
							
						default:
							break;
					}
				}
			} 
			catch (XMLStreamException e) 
	        {
	            logger.error("Error creating reader.", e);
	            // Reader errors return null without caching. Any other exception falls through,
	            // and whatever filter was built, possibly null, is cached and returned.
	            return null;
	        } 
	        catch (Exception e)
			{
	        	logger.error("Error creating filter from ["+xml_orig+"].", e);
			}
			
			//put in cache
			if (filterCache != null)
			{
				filterCache.put(new Element(xml_orig, filter));
			}
			
			return filter;
		}
		
		return null;
	}
	
	/**
	 * Creates the approprate filter given the attribute text.
	 * 
	 * @param attrText the type attribute of the filter element
	 * @return the filter, or null for an unknown type
	 */
	public static Filter createFromAttribute(String attrText, 
			XMLStreamReader2 r)
	{
		// Any type other than COMPOUND_TYPE yields null.
		Filter branch = null;
		
		// "A" compound
		if (COMPOUND_TYPE.equals(attrText))
		{
			branch = parseCompound(r);
		}
		
		return branch;
	}
	
	/**
	 * Consumes events to the end of the document rather than to a closing tag, and keeps only the
	 * last a, and or or element it meets. A reader error returns null.
	 */
	private static Filter parseCompound(XMLStreamReader2 r)
	{
		Filter filter = null;
		int evtType = 0;
		
        // a, or, and 
        try 
        {        	
			while(r.hasNext())
			{
				evtType = r.next();
				
				switch(evtType)
				{
					case XMLStreamConstants.START_ELEMENT:
						
						String elemName = r.getName().toString();

						if ("a".equals(elemName))
						{
							// <a> holding <n>name</n> and <v>value</v>
							filter = new AttributeFilter(r);								
						}
						else if ("and".equals(elemName))
						{
							// <and>...</and>
							// recursive
							filter = new AndFilter(r);
						}
						else if ("or".equals(elemName))
						{
							// <or>...</or>
							// recursive
							filter = new OrFilter(r);
						}
						break;
					default:
						break;
				}
			}
        }
        catch (XMLStreamException e) 
        {
            logger.error("Error creating AttributeFilter.", e);
            return null;
        }
        
        return filter;
	}


}
