/*
 * Stand-in for the outside persistence framework: the rows a query returned, filed by table; rows of a left
 * join that found nothing and repeated rows are left out. Rows given to updateRow are written back by
 * DataAccess.update.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataObject {
	private final Map<String, List<Row>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Row> updatedRows = new ArrayList<>();

	public void addRow(Row row) {
		if (row.getValues().values().stream().allMatch(value -> value == null)) {
			return;
		}
		List<Row> tableRows = rows.computeIfAbsent(row.getTableName(), name -> new ArrayList<>());
		if (tableRows.stream().noneMatch(other -> other.getValues().equals(row.getValues()))) {
			tableRows.add(row);
		}
	}

	public Iterator getRows(String tableName) {
		return rows.getOrDefault(tableName, new ArrayList<>()).iterator();
	}

	public Row getRow(String tableName) {
		Iterator iterator = getRows(tableName);
		return iterator.hasNext() ? (Row) iterator.next() : null;
	}

	public Row getRow(String tableName, Criteria criteria) {
		return rows.getOrDefault(tableName, new ArrayList<>()).stream().filter(criteria::matches).findFirst().orElse(null);
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public boolean containsTable(String tableName) {
		return rows.containsKey(tableName);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public void updateRow(Row row) {
		updatedRows.add(row);
	}

	public List<Row> getUpdatedRows() {
		return updatedRows;
	}
}
