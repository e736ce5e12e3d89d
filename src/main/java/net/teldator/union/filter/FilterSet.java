package net.teldator.union.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import net.teldator.union.api.Client;
import net.teldator.union.filter.rules.AndFilter;
import net.teldator.union.filter.rules.AttributeFilter;
import net.teldator.union.filter.rules.OrFilter;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * A set of f filters, combined by the b attribute of fs: "or", else "and".
 */
public class FilterSet implements Filter 
{
	private static Logger logger = Logger.getLogger(FilterSet.class);
	
	private List filters;
	
	private boolean or;
	
	/**
	 * Reads from the fs start element up to its closing tag. Like FilterFactory, each f child keeps
	 * the last a, and or or element it holds, and only an f of COMPOUND_TYPE gives a filter; f
	 * children that give none are skipped.
	 */
	public FilterSet(XMLStreamReader2 r)
	{
		filters = new ArrayList();
		or = "or".equalsIgnoreCase(r.getAttributeValue(null, "b"));
		
		boolean compound = false;
		Filter current = null;
		int evtType = 0;
		
		try 
		{
			while(r.hasNext())
			{
				evtType = r.next();
				
				switch(evtType)
				{
					case XMLStreamConstants.START_ELEMENT:
						
						String elemName = r.getName().toString();
						
						if ("f".equals(elemName))
						{
							// <f b="A">
							compound = FilterFactory.COMPOUND_TYPE.equals(r.getAttributeValue(null, "b"));
							current = null;
						}
						else if (compound && "a".equals(elemName))
						{
							current = new AttributeFilter(r);
						}
						else if (compound && "and".equals(elemName))
						{
							current = new AndFilter(r);
						}
						else if (compound && "or".equals(elemName))
						{
							current = new OrFilter(r);
						}
						break;
						
					case XMLStreamConstants.END_ELEMENT:
						
						String endName = r.getName().toString();
						
						if ("f".equals(endName))
						{
							if (current != null)
							{
								filters.add(current);
							}
							compound = false;
							current = null;
						}
						else if ("fs".equals(endName))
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
			// On a reader error the children built so far are kept.
			logger.error("Error creating FilterSet.", e);
		}
	}
	
	/**
	 * OR or AND of the child filters; a set with no children passes every client.
	 */
	@Override
	public boolean doFilter(Client client) 
	{
		if (filters.isEmpty())
		{
			return true;
		}
		
		for (Iterator i = filters.iterator(); i.hasNext();)
		{
			Filter filter = (Filter)i.next();
			
			if (filter.doFilter(client) == or)
			{
				// first pass decides an OR, first failure decides an AND
				return or;
			}
		}
		
		return !or;
	}
}
