/* Stand-in for the outside persistence framework: one row of a table, its values by column name. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}
}
