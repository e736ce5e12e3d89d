/*
 * Builds an AND node of a filter tree from child elements read off a stream reader it shares with
 * its caller, then checks a client against each child in order.
 */
package net.teldator.union.filter.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import net.teldator.union.api.Client;
import net.teldator.union.filter.Filter;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Filter instance for the "and" of the child filters.
 */
public class AndFilter implements Filter 
{
	private static Logger logger = Logger.getLogger(AndFilter.class);
	
	private List filters;
	
	public AndFilter(XMLStreamReader2 r) 
	{
		filters = new ArrayList();
		
		int evtType = 0;
		
        // a, or, and 
        try 
        {    	
			// Nested and-children read up to their own closing tag, so the first </and> seen here
			// closes this element and leaves the reader just past it for the caller.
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
							filters.add(new AttributeFilter(r));								
						}
						else if ("and".equals(elemName))
						{
							// <and>...</and>
							// recursive
							filters.add(new AndFilter(r));
						}
						else if ("or".equals(elemName))
						{
							// <or>...</or>
							// recursive
							filters.add(new OrFilter(r));
						}
						break;
						
					case XMLStreamConstants.END_ELEMENT:
						
						if ("and".equals(r.getName().toString()))
						{
							return;
						}
						break;
						
					default:
						break;
				}
			}
        }
        catch (XMLStreamException e) 
        {
            // After a read error the filter keeps whatever children were added so far.
            logger.error("Error creating AttributeFilter.", e);
        }
	}

	/**
	 * Must be AND of all child rules.
	 */
	@Override
	public boolean doFilter(Client client) 
	{
		// AND logic
		for (Iterator i = filters.iterator(); i.hasNext();)
		{
			Filter filter = (Filter)i.next();
	
			// Stops at the first child that rejects the client, so later children are not
			// evaluated.
			if (!filter.doFilter(client))
			{
				return false;
			}
		}
	
		// Reached when every child passed, and also when there are no children.
		return true;
	}

}
