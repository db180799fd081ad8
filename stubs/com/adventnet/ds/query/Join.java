/* Stand-in for the outside query framework: a join from one table alias to another; type 2 is inner, 1 left outer. */
package com.adventnet.ds.query;

public class Join {
	private final Table table;
	private final String fromAlias;
	private final String[] fromColumns;
	private final String[] toColumns;
	private final int type;

	public Join(String fromTable, String toTable, String[] fromColumns, String[] toColumns, int type) {
		this(fromTable, toTable, fromColumns, toColumns, fromTable, toTable, type);
	}

	public Join(String fromTable, String toTable, String[] fromColumns, String[] toColumns, String fromAlias, String toAlias, int type) {
		this.table = Table.getTable(toTable, toAlias);
		this.fromAlias = fromAlias;
		this.fromColumns = fromColumns;
		this.toColumns = toColumns;
		this.type = type;
	}

	public Table getTable() {
		return table;
	}

	public String toSQL() {
		StringBuilder sql = new StringBuilder(type == 2 ? " INNER JOIN " : " LEFT JOIN ");
		sql.append(table.getTableName()).append(' ').append(table.getTableAlias()).append(" ON ");
		for (int i = 0; i < fromColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(fromAlias).append('.').append(fromColumns[i])
					.append(" = ").append(table.getTableAlias()).append('.').append(toColumns[i]);
		}
		return sql.toString();
	}
}
