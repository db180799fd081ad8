/* Stand-in for the outside query framework: a select query over a table, its joins and a criteria, rendered as SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Table getTable() {
		return table;
	}

	public List<Column> getSelectColumns() {
		return columns;
	}

	/** The name of the table that stands under the alias in this query. */
	public String getTableName(String alias) {
		for (Join join : joins) {
			if (join.getTable().getTableAlias().equalsIgnoreCase(alias)) {
				return join.getTable().getTableName();
			}
		}
		return table.getTableName();
	}

	public String toSQL(List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(columns.get(i));
		}
		sql.append(columns.isEmpty() ? table.getTableAlias() + ".*" : "").append(" FROM ")
				.append(table.getTableName()).append(' ').append(table.getTableAlias());
		for (Join join : joins) {
			sql.append(join.toSQL());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}

	@Override
	public String toString() {
		return toSQL(new ArrayList<>());
	}
}
