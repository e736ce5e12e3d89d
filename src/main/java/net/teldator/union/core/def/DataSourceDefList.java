/*
 * Holds datasource definitions in the order added; getDataSources returns the live list itself,
 * not a copy.
 */
package net.teldator.union.core.def;

import java.util.ArrayList;
import java.util.List;

public class DataSourceDefList {
	private List dataSources;

	public DataSourceDefList() {
		this.dataSources = new ArrayList();
	}

	public List getDataSources() {
		return dataSources;
	}

	public void addDataSource(DataSourceDef dataSource) {
		this.dataSources.add(dataSource);
	}

}
