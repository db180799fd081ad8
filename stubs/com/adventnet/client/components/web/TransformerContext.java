/* Stand-in for the outside view framework: the table model of a list view and the index of each of its columns. */
package com.adventnet.client.components.web;

import com.adventnet.model.table.CVTableModelImpl;

public class TransformerContext {
	private final CVTableModelImpl dataModel;

	public TransformerContext(CVTableModelImpl dataModel) {
		this.dataModel = dataModel;
	}

	public Object getDataModel() {
		return dataModel;
	}

	/** The column's index, null when the model has no such column. */
	public Object getPropertyIndex(String columnName) {
		int index = dataModel.findColumn(columnName);
		return index < 0 ? null : index;
	}
}
