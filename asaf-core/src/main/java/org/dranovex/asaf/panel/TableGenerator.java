package org.dranovex.asaf.panel;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * Fills a TablePanel: one row per object, the object itself first (in the hidden column 0).
 */
public interface TableGenerator {

	void setPanelContainer(PanelContainer panelContainer);

	void addTableListener();

	void setSourcePanel(TablePanel sourcePanel);

	/** The view row whose column 0 holds the object, or -1. */
	int getRowIndex(Object rowObject);

	void setColumnWidth(TableColumn column);

	/** May return null. */
	JToolBar createToolbar();

	Vector<Object> createRow(Object owner, Object rowObject, List<String> columns);
}
