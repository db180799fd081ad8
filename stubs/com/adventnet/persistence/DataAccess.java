/*
 * Stand-in for the outside persistence framework: runs queries through JDBC and writes updated rows back by
 * their table's primary key. The JDBC URL is the system property sdp.db.url; by default an H2 database in
 * memory that runs schema.sql when it is opened.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess {
	public static final String DEFAULT_URL = "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	private static Connection connection;

	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(System.getProperty("sdp.db.url", DEFAULT_URL));
		}
		return connection;
	}

	public static DataObject get(String tableName, Criteria criteria) throws SQLException {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(SelectQuery selectQuery) throws SQLException {
		SelectQueryImpl query = (SelectQueryImpl) selectQuery;
		List<Object> params = new ArrayList<>();
		DataObject dataObject = new DataObject();
		try (PreparedStatement statement = prepare(query.toSQL(params), params); ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			List<Column> columns = query.getSelectColumns();
			while (resultSet.next()) {
				List<Row> rows = new ArrayList<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					String tableName = columns.isEmpty() ? query.getTable().getTableName() : query.getTableName(columns.get(i - 1).getTableAlias());
					Row row = rows.stream().filter(other -> other.getTableName().equalsIgnoreCase(tableName)).findFirst().orElse(null);
					if (row == null) {
						rows.add(row = new Row(tableName));
					}
					row.set(columns.isEmpty() ? metaData.getColumnName(i) : columns.get(i - 1).getColumnName(), resultSet.getObject(i));
				}
				rows.forEach(dataObject::addRow);
			}
		}
		return dataObject;
	}

	public static void update(DataObject dataObject) throws SQLException {
		for (Row row : dataObject.getUpdatedRows()) {
			List<String> keys = new ArrayList<>();
			try (ResultSet resultSet = getConnection().getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase())) {
				while (resultSet.next()) {
					keys.add(resultSet.getString("COLUMN_NAME"));
				}
			}
			List<Object> params = new ArrayList<>();
			StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
			row.getValues().forEach((column, value) -> {
				if (!keys.contains(column)) {
					sql.append(params.isEmpty() ? "" : ", ").append(column).append(" = ?");
					params.add(value);
				}
			});
			for (int i = 0; i < keys.size(); i++) {
				sql.append(i == 0 ? " WHERE " : " AND ").append(keys.get(i)).append(" = ?");
				params.add(row.get(keys.get(i)));
			}
			try (PreparedStatement statement = prepare(sql.toString(), params)) {
				statement.executeUpdate();
			}
		}
		dataObject.getUpdatedRows().clear();
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}
}
