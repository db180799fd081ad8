/* Stand-in for the outside query framework: a column of a table (or of a table alias). */
package com.adventnet.ds.query;

public class Column {
	private final String tableAlias;
	private final String columnName;

	private Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return tableAlias + "." + columnName;
	}
}
