package net.teldator.union.persistence;

import net.teldator.union.api.Datasource;

import org.apache.log4j.Logger;

/**
 * Used internally to load a Datasource class.
 */
public class DatasourceLoader {
	private static Logger log = Logger.getLogger(DatasourceLoader.class);
	
	/**
	 * Attempts to create and return an instance of the specified Datasource
	 * class name.
	 * 
	 * @param datasourceClassName
	 *            The qualified class name of a Datasource.
	 * @return a new instance of the specified class, or null if it could not be created.
	 */
	public static Datasource createDatasource(String datasourceClassName) {
		// Checked first so a null name is logged instead of reaching Class.forName. Callers must
		// handle a null result from every failure path.
		if (datasourceClassName == null){
			log.error("Datasource class is null.  Datasource could not be created.");
			return null;
		}
		try {
			Class clazz = Class.forName(datasourceClassName);
			// Tested before instantiating, so a wrong type is logged and no ClassCastException
			// occurs.
			if (Datasource.class.isAssignableFrom(clazz)) {
				// Needs an accessible no-argument constructor. Exceptions thrown by the
				// constructor itself are not caught here and reach the caller.
				return (Datasource) clazz.newInstance();
			} else {
				log.error("Given type [" + datasourceClassName
						+ "] was not a class that implemented " + Datasource.class.getName() + ".");
			}
		} catch (ClassNotFoundException e) {
			log.error("Datasource type [" + datasourceClassName
					+ "] was not a class that could be loaded.", e);
		} catch (InstantiationException e) {
			log.error("Datasource type [" + datasourceClassName
					+ "] was not a class that could be instantiated.", e);
		} catch (IllegalAccessException e) {
			log.error("Datasource type [" + datasourceClassName
					+ "] was not a class that could be accessed.", e);
		}
		return null;
	}
	
}
