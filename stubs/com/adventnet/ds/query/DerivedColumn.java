/* Stand-in for the outside query framework: a named sub-select used as the value of a criteria. */
package com.adventnet.ds.query;

public class DerivedColumn {
	private final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
