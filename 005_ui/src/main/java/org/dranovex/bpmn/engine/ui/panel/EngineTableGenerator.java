/*
 * Builds table rows and column widths for engine table panels. createRow turns an XML element or a
 * map into a row whose first cell is the row object itself. getRowIndex relies on that by scanning
 * the first column of the source panel's table for the same instance. The toolbar and listener
 * hooks do nothing.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TableGenerator;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class EngineTableGenerator implements TableGenerator {

	private static TableGenerator tableGenerator;

	private TablePanel sourcePanel;

	public static TableGenerator getInstance() {
		if (tableGenerator == null) {
			tableGenerator = createTableGenerator();
		}
		return tableGenerator;
	}

	private static TableGenerator createTableGenerator() {
		return new EngineTableGenerator();
	}

	public void setPanelContainer(PanelContainer panelContainer) {
	}

	public void addTableListener() {
	}

	public void setSourcePanel(TablePanel sourcePanel) {
		this.sourcePanel = sourcePanel;
	}

	/**
	 * Requires setSourcePanel first. Matches by identity, not equals, and returns -1 when no row
	 * holds the object.
	 */
	public int getRowIndex(Object rowObject) {
		int rindex = -1;
		for (int i = 0; i < sourcePanel.getTable().getRowCount(); i++) {
			if (rowObject == sourcePanel.getTable().getValueAt(i, 0)) {
				rindex = i;
				break;
			}
		}
		return rindex;
	}

	/**
	 * Widths are chosen by the header's localized title, so a column is sized only when its header
	 * text equals one of these resource strings; others keep their default width.
	 */
	public void setColumnWidth(TableColumn column) {
		String title = column.getHeaderValue().toString();
		if (title.equals(ResourceMap.getString("id.Column.title"))
				|| title.equals(ResourceMap.getString("revision.Column.title"))
				|| title.equals(ResourceMap.getString("version.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(50);
		} else if (title.equals(ResourceMap.getString("owner.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(50);
		} else if (title.equals(ResourceMap.getString("author.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(100);
		} else if (title.equals(ResourceMap.getString("no_of_processes.Column.title"))) {
			column.setMaxWidth(100);
			column.setPreferredWidth(100);
		} else if (title.equals(ResourceMap.getString("date.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(150);
		}
	}

	public JToolBar createToolbar() {
		return null;
	}

	/**
	 * For an XML element, each column takes the named child's value; without such a child, "value"
	 * falls back to the element's data and "type" to its structure ref. A map row gets one cell
	 * per column, with null for absent keys: columns [name, version] over {name=A, version=1} give
	 * [row, A, 1] once the row object is prepended.
	 */
	public Vector<Object> createRow(Object source, Object rowObject, List<String> columns) {
		Vector<Object> newVector = new Vector<Object>();
		
		if (rowObject instanceof XMLComplexElement) {
			XMLComplexElement xmlComplexElement = (XMLComplexElement)rowObject;
			for (String column : columns) {
				XMLElement xmlElement = xmlComplexElement.get(column);
				if (xmlElement != null) {
					newVector.add(xmlElement.toValue());
				} else if (column.equals("value")) {
					if (xmlComplexElement instanceof ItemAwareElement) {
						Object data = ((ItemAwareElement)xmlComplexElement).getData();
						if (data == null && source != null) {
							// When the element holds no data, source must be a map carrying
							// activity_instance_id. The value is then loaded from the engine's
							// activity service for that instance and the element's id.
							Long activityInstanceId = (Long)((Map)source).get("activity_instance_id");
							data = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, ((ItemAwareElement)rowObject).getId(), false);
						}
						newVector.add(data);
					}
				} else if (column.equals("type")) {
					if (xmlComplexElement instanceof ItemAwareElement) {
						newVector.add(((ItemAwareElement)xmlComplexElement).getStructureRef());
					}
				}
			}
		} else if (rowObject instanceof Map) {
			for (String column : columns) {
				newVector.add(((Map)rowObject).get(column));
			}
		}
		newVector.add(0, rowObject);
		return newVector;
	}
	
}
