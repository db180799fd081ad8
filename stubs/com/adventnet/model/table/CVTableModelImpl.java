/* Stand-in for the outside table-model framework: rows and named columns of a list view. */
package com.adventnet.model.table;

import javax.swing.table.DefaultTableModel;

public class CVTableModelImpl extends DefaultTableModel {
	public CVTableModelImpl(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}
}
