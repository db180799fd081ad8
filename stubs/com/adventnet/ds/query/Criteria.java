/*
 * Stand-in for the outside query framework: a condition on a column, or two conditions joined by AND/OR.
 * Comparators: 0 equal, 1 not equal, 2 like, 8 in, 9 not in. It renders as SQL with ? parameters and
 * can also test one row in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.List;

public class Criteria {
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public String toSQL(List<Object> params) {
		if (operator != null) {
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.toString();
		boolean negate = comparator == 1 || comparator == 9;
		if (value == null) {
			return comparator == 0 ? col + " IS NULL" : comparator == 1 ? col + " IS NOT NULL" : negate ? "1=1" : "1=0";
		}
		if (value instanceof DerivedColumn) {
			return col + (negate ? " NOT IN (" : " IN (") + ((SelectQueryImpl) ((DerivedColumn) value).getSubQuery()).toSQL(params) + ")";
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			if (length == 0) {
				return negate ? "1=1" : "1=0";
			}
			StringBuilder sql = new StringBuilder(col).append(negate ? " NOT IN (" : " IN (");
			for (int i = 0; i < length; i++) {
				sql.append(i > 0 ? ", ?" : "?");
				params.add(Array.get(value, i));
			}
			return sql.append(')').toString();
		}
		params.add(value);
		if (comparator == 2) {
			return caseSensitive ? col + " LIKE ?" : "LOWER(" + col + ") LIKE LOWER(?)";
		}
		return col + (negate ? " <> ?" : " = ?");
	}

	public boolean matches(Row row) {
		if (operator != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		boolean found;
		if (value == null || actual == null) {
			found = value == actual;
		} else if (value.getClass().isArray()) {
			found = false;
			for (int i = 0; i < Array.getLength(value); i++) {
				found = found || equal(actual, Array.get(value, i));
			}
		} else if (comparator == 2) {
			String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
			found = (caseSensitive ? String.valueOf(actual) : String.valueOf(actual).toLowerCase())
					.matches(caseSensitive ? pattern : pattern.toLowerCase());
		} else {
			found = equal(actual, value);
		}
		return comparator == 1 || comparator == 9 ? !found : found;
	}

	private boolean equal(Object actual, Object expected) {
		return caseSensitive ? String.valueOf(actual).equals(String.valueOf(expected)) : String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
	}
}
