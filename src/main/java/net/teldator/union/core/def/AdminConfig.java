package net.teldator.union.core.def;

import net.teldator.union.core.exception.UnionException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This class is used to model the configuration options found in
 * the admin section of a configuration document.  The admin section
 * holds the admin ip, port and password.
 */
public class AdminConfig
{
	private static Logger logger = Logger.getLogger(AdminConfig.class);
	private String configPath;
	private String ip;
	private int port;
	private String password;

	/**
	 * Reads only server/admin. The <server> and <admin> elements are required, and in effect so is
	 * <port>.
	 */
	public AdminConfig(String path) throws Exception
	{		
		this.configPath = path;
		SAXReader reader = new SAXReader();		
		// Do not resolve external entities or DTDs.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The feature settings above are outside this try. A parser that rejects a feature throws
		// its own exception rather than a UnionException.
		try
		{
			Document doc = reader.read(this.configPath);
			Element root = doc.getRootElement();
			
			// Find <server> root
			Element e = root.element("server");					
			if(e == null)
			{
				logger.fatal("server element not found in config.");
				throw new UnionException("ELEMENT_SERVER element not found in config.");
			}
			
			// Find <admin> parent
			e = e.element("admin");			
			if(e == null)
			{ 
				logger.fatal("admin element not found in config.");
				throw new UnionException("ELEMENT_ADMIN element not found in config.");
				
			}
			
			setIp(getElementText(e, "ip"));
			try
			{
				// A missing <port> also lands in this catch, because parseInt(null) throws
				// NumberFormatException.
				setPort(Integer.parseInt(getElementText(e, "port")));
			}
			catch(NumberFormatException nfe)
			{
				logger.fatal("port must be a a valid integer.");
				throw new UnionException("port must be a a valid integer.");
				
			}						
			setPassword(getElementText(e, "password"));
			// Warns when a password is set or the port is nonzero. An explicit port of 0 with no
			// password produces no warning.
			if(getPassword() != null || getPort() != 0) {
				logger.warn("The use of <ip> and <port> under <admin> is now deprecated." +
						" Declare one or more [Admin] or [SecureAdmin] gateways using the <gateways>" +
						" section to configure how admin tools will connect to the server.");
			}

		} 
		catch(DocumentException e)
		{
			// Only document read errors are wrapped here. UnionExceptions thrown above propagate
			// unchanged.
			logger.fatal("Could not create Server Config.", e);
			throw new UnionException(e);
		}
	}
	
	/**
	 * Retrieves the path to the configuration file used to create this <code>AdminConfig</code>
	 * object.
	 * @return String Path to the configuration file used to create this <code>AdminConfig</code>
	 * object.
	 */
	public String getConfigPath() {
		return configPath;
	}

	public String getIp()
	{
		return ip;
	}
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	private String getElementText(Element element, String tag) {
		Element e = element.element(tag);
		if(e != null)
			return e.getText();
		return null;
	}	
}
