/*
 * Gives callers one entry point to the persistence layer. The two get forms pass straight to
 * DataAccess. getMap folds a table's matching rows into a map from one column to another.
 * subSelect builds a one-column sub-query, which HdServiceDeskUtil and TaskSummaryUtils use as the
 * value of an in-list criteria.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataAccessUtil {
	private static DataAccessUtil dataAccessUtil = null;

	public static synchronized DataAccessUtil getInstance() {
		if (dataAccessUtil == null) {
			dataAccessUtil = new DataAccessUtil();
		}
		return dataAccessUtil;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	/** The rows of a table that match the criteria, as a map of one column's values to another's. */
	public Map getMap(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
		// LinkedHashMap keeps the order of the rows; a repeated key keeps its first position but
		// takes the last row's value, e.g. rows (5,A) then (5,B) give {5=B}.
		Map map = new LinkedHashMap();
		Iterator rows = get(tableName, criteria).getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			map.put(row.get(keyColumn), row.get(valueColumn));
		}
		return map;
	}

	/** A sub-select of one column of the rows that match the criteria. */
	public static DerivedColumn subSelect(String tableName, String columnName, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName));
		query.setCriteria(criteria);
		// The query is only built here and not run; it becomes part of the outer query that uses
		// this column as a criteria value.
		return new DerivedColumn(columnName, query);
	}
}
