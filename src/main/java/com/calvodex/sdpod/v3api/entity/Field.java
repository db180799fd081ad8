/*
 * Describes one API field: its name, the table and column it maps to, and the entity it refers to
 * when it holds another entity's id. Entity builds Field objects for ids and parent links, and,
 * with null table and column, for names it does not register.
 */
package com.calvodex.sdpod.v3api.entity;

public class Field {
	private final String name;
	private final String tableName;
	private final String columnName;
	private final Entity refEntity;

	public Field(String name, String tableName, String columnName, Entity refEntity) {
		this.name = name;
		this.tableName = tableName;
		this.columnName = columnName;
		this.refEntity = refEntity;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The entity whose id the field holds, null for a plain field. */
	public Entity getRefEntity() {
		return refEntity;
	}
}
