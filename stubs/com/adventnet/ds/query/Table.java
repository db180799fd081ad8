/* Stand-in for the outside query framework: a table under a name and an alias (the name by default). */
package com.adventnet.ds.query;

public class Table {
	private final String tableName;
	private final String tableAlias;

	private Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName, tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}
}
