package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.ResourceMap;

/**
 * A table of objects: the generator makes each row, with the object itself in column 0, which is
 * hidden. Headers are the resources <column>.Column.title.
 */
public class TablePanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final TableGenerator generator;
	private final List<String> columns;
	private final DefaultTableModel model;
	private final JTable table;

	/**
	 * @param title a titled border, or null
	 * @param width the table's preferred width
	 * @param height its preferred height; values below 3 (a selection mode in some callers)
	 *            leave the height to the layout
	 * @param editable whether the cells (not column 0) can be edited
	 * @param sortable whether a click on a header sorts the rows
	 */
	public TablePanel(PanelContainer panelContainer, Object owner, TableGenerator generator, String tableName,
			String title, List<String> columns, List<?> rows, int width, int height, final boolean editable,
			boolean sortable) {
		super(panelContainer, owner);
		this.generator = generator;
		this.columns = columns;
		Vector<Object> headers = new Vector<Object>();
		headers.add("");
		for (String column : columns)
			headers.add(ResourceMap.getString(column + ".Column.title"));
		model = new DefaultTableModel(headers, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return editable && column > 0;
			}
		};
		table = new JTable(model);
		table.setName(tableName);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoCreateRowSorter(sortable);
		TableColumn hidden = table.getColumnModel().getColumn(0);
		hidden.setMinWidth(0);
		hidden.setMaxWidth(0);
		hidden.setPreferredWidth(0);
		hidden.setResizable(false);
		generator.setPanelContainer(panelContainer);
		generator.setSourcePanel(this);
		for (int i = 1; i < table.getColumnModel().getColumnCount(); i++)
			generator.setColumnWidth(table.getColumnModel().getColumn(i));
		generator.addTableListener();
		JToolBar toolbar = generator.createToolbar();
		if (toolbar != null)
			add(toolbar, BorderLayout.NORTH);
		if (height > 2)
			table.setPreferredScrollableViewportSize(new Dimension(width, height));
		else
			table.setPreferredScrollableViewportSize(new Dimension(width, table.getPreferredScrollableViewportSize().height));
		add(new JScrollPane(table), BorderLayout.CENTER);
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
		fillTableContent(rows);
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * The object of the selected row, or null.
	 */
	public Object getSelectedObject() {
		int row = table.getSelectedRow();
		return row < 0 ? null : model.getValueAt(table.convertRowIndexToModel(row), 0);
	}

	public void fillTableContent(List<?> rows) {
		model.setRowCount(0);
		if (rows != null)
			for (Object row : rows)
				model.addRow(generator.createRow(owner, row, columns));
	}

	/**
	 * Refreshes the row of the object, or adds one.
	 */
	public void addRow(Object rowObject) {
		generator.setSourcePanel(this);
		int index = generator.getRowIndex(rowObject);
		Vector<Object> row = generator.createRow(owner, rowObject, columns);
		if (index < 0) {
			model.addRow(row);
		} else {
			int modelRow = table.convertRowIndexToModel(index);
			for (int c = 0; c < row.size() && c < model.getColumnCount(); c++)
				model.setValueAt(row.get(c), modelRow, c);
		}
	}
}
