/*
 * Parses one <a> element into a single comparison. The first attribute of <a> picks the comparison
 * code, and the text of <n> and <v> gives the attribute name and the value. The matching
 * comparison filter is kept as a delegate, which doFilter simply calls.
 */
package net.teldator.union.filter.rules;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import net.teldator.union.api.Client;
import net.teldator.union.core.util.Util;
import net.teldator.union.filter.Filter;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Filter to do the typical =, !=, <, >, <=, and >= comparisons.
 * The attribute name is split into its qualifier and simple name.
 */
public class AttributeFilter implements Filter 
{
	private static Logger logger = Logger.getLogger(AttributeFilter.class);
	
	Filter delegate = null;
	
	public AttributeFilter(XMLStreamReader2 r)
	{
    	// <a> with the comparison as its first attribute, then <n>name</n><v>value</v>
    	String attrType = r.getAttributeValue(0).toString();
    	String name = null;
    	String value = null;
    	
    	int evtType = 0;
    	
    	boolean done = false;
    	
        try 
        {
			// The done flag stops the loop at </a>, leaving the shared reader just after this
			// element so the enclosing parser goes on with the next sibling.
			while(r.hasNext() && !done)
			{
				evtType = r.next();
				
				switch(evtType)
				{
					case XMLStreamConstants.START_ELEMENT:
						
						// <n>... or <v>...
						String elemName = r.getName().toString();
						
						if ("n".equals(elemName))
						{
							// Steps onto the event inside <n> so getText returns the name; <v>
							// below uses the same step.
							r.next();
							name = r.getText();
						}
						else if ("v".equals(elemName))
						{
							r.next();
							value = r.getText();
						}
						break;
						
					case XMLStreamConstants.END_ELEMENT:
						
						// </a> means done this unique case
						if ("a".equals(r.getName().toString()))
						{
							done = true;
						}
						
						break;
						
					default:
						break;
				}
			}
        }
        catch (XMLStreamException e) 
        {
            // After a read error, construction still goes on with whatever name and value were
            // read.
            logger.error("Error creating AttributeFilter.", e);
        }
        
		// The code is matched exactly, so "gt" selects GreaterThanFilter; for any other code
		// delegate stays null. Each branch passes the name as split by Util into its qualifier and
		// simplified parts.
		if ("eq".equals(attrType))
		{
			delegate = new EqualsFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
		else if ("gt".equals(attrType))
		{
			delegate = new GreaterThanFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
		else if ("lt".equals(attrType))
		{
			delegate = new LessThanFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
		else if ("ne".equals(attrType))
		{
			delegate = new NotEqualsFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
		else if ("ge".equals(attrType))
		{
			delegate = new GreaterEqualFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
		else if ("le".equals(attrType))
		{
			delegate = new LessEqualFilter(Util.getQualiferFromFQName(name),
					Util.getSimplifiedFromFQName(name), value);
		}
	}
	
	@Override
	public boolean doFilter(Client client) 
	{
		return delegate.doFilter(client);
	}

}
