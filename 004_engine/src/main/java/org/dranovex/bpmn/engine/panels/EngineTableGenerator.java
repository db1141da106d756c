/*
 * Fills and sizes rows for engine tables: createRow turns an XML element or a map into a row
 * vector whose first cell is the row object itself, and getRowIndex finds a row by that cell.
 * setSourcePanel must run first, because row lookup, column widths and engine queries read the
 * source panel and its resource map. One shared instance, created lazily, serves every caller.
 */
package org.dranovex.bpmn.engine.panels;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TableGenerator;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class EngineTableGenerator implements TableGenerator {
	/** The only instance */
	private static TableGenerator tableGenerator;
	
	/** sourcePanel */
	private TablePanel sourcePanel;
	
	/** Resource map */
	private ResourceMap rb;

	/**
	 * Return instance of this class
	 * 
	 * @return  Instance of TableGenerator
	 */
	public static TableGenerator getInstance() {
		// Created on the first call; later calls get the same generator, so each setSourcePanel
		// call replaces the panel seen by every caller.
		if (tableGenerator == null) {
			tableGenerator = createTableGenerator();
		}

		return tableGenerator;
	}

	/**
	 * Create instance of the TableGenerator class
	 * 
	 * @return  Instance of TableGenerator
	 */
	private static TableGenerator createTableGenerator() {
		return new EngineTableGenerator();
	}

	/**
	 * The panel container is not used by this generator
	 * 
	 * @param panelContainer
	 */
	@Override
	public void setPanelContainer(PanelContainer panelContainer) {
	}

	/**
	 * No table listener is needed
	 */
	@Override
	public void addTableListener() {
	}

	/**
	 * Set the sourcepanel
	 * 
	 * @param tablePanel
	 *            Source table panel
	 */
	@Override
	public void setSourcePanel(TablePanel tablePanel) {
		sourcePanel = tablePanel;
		// Caching the resource map here lets setColumnWidth compare headers with the localized
		// titles.
		rb = sourcePanel.getPanelContainer().getResourceMap();
	}

	/**
	 * Get rowindex
	 * 
	 * @param rowObject
	 *            The row to look for
	 * @return index Rowindex
	 */
	@Override
	public int getRowIndex(Object rowObject) {
		// Compares by identity with column 0, where createRow placed the row object; an equal but
		// distinct object is not found and -1 is returned.
		int index = -1;
		for (int i = 0; i < sourcePanel.getTable().getRowCount(); i++) {
			if (rowObject == sourcePanel.getTable().getValueAt(i, 0)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public void setColumnWidth(TableColumn column) {
		// Headers are matched against localized titles; a header that matches none keeps its
		// default width.
		String columnTitle = column.getHeaderValue().toString();
		if (columnTitle.equals(rb.getString("id.Column.title"))
				|| columnTitle.equals(rb.getString("revision.Column.title"))
				|| columnTitle.equals(rb.getString("version.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(50);
		} else if (columnTitle.equals(rb.getString("owner.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(50);
		} else if (columnTitle.equals(rb.getString("author.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(100);
		} else if (columnTitle.equals(rb.getString("no_of_processes.Column.title"))) {
			column.setMaxWidth(100);
			column.setPreferredWidth(100);
		} else if (columnTitle.equals(rb.getString("date.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(150);
		}
	}

	@Override
	public JToolBar createToolbar() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public Vector<Object> createRow(Object owner, Object rowObject, List<String> columns) {
		Vector<Object> vector = new Vector<Object>();
		if (rowObject instanceof XMLComplexElement) {
			XMLComplexElement xmlElement = (XMLComplexElement)rowObject;
			for (String column : columns) {
				XMLElement xmlObject = xmlElement.get(column);
				if (xmlObject != null)
					vector.add(xmlObject.toValue());
				else {
					// Without a child element, "value" falls back to the element's data and "type"
					// to its structure reference, both only for ItemAwareElement rows.
					if (column.equals("value")) {
						if (xmlElement instanceof ItemAwareElement) {
							Object data = ((ItemAwareElement) xmlElement).getData();
							if (data == null) {
								// When the element carries no data, the owner must be a map
								// holding a Long activity_instance_id, which is used with the
								// element id to ask the activity service.
								Long instanceId = (Long) ((Map<String, Object>) owner).get("activity_instance_id");
								data = BPMEngine.getEngine(sourcePanel.getPanelContainer().getApp())
										.getActivityService().getActivityInstanceData(instanceId, ((ItemAwareElement) rowObject).getId(), false, false);
							}
							vector.add(data);
						}
					} else if (column.equals("type")) {
						if (xmlElement instanceof ItemAwareElement)
							vector.add(((ItemAwareElement) xmlElement).getStructureRef());
					}
				}
			}
		} else if (rowObject instanceof Map) {
			for (String column : columns) {
				vector.add(((Map<String, Object>)rowObject).get(column));
			}
		}
		// Inserting the row object at index 0 shifts the columns right: for columns [name, value]
		// the row becomes [rowObject, name, value].
		vector.add(0, rowObject);
		return vector;
	}

}
