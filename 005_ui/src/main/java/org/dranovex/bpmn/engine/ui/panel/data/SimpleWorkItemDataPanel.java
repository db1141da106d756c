/*
 * Shows one simple data element of a work item in the same id, name, type and value layout,
 * reading the current value from the activity instance store. The work item is found through the
 * parent panel: a table's owner, or the work list's selected row. Only data outputs get an
 * editable value. saveObjects writes a changed value back to the store, to the element and to the
 * parent table's row.
 */
package org.dranovex.bpmn.engine.ui.panel.data;

import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ui.panel.WorkListPanel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class SimpleWorkItemDataPanel extends Panel {

	private static final long serialVersionUID = -5839630451378862789L;

	private TextPanel valuePanel;

	public SimpleWorkItemDataPanel(PanelContainer panelContainer, ItemAwareElement objData) {
		super(panelContainer, objData);
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("id"), "id", objData.getId(), 50, false));
		topPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("name"), "name", objData.getName(), 50, false));
		this.add(topPanel);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		bottomPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("itemSubjectRef"), "type", objData.getStructureRef(), 100, false));
		// The value is loaded here through getValue, so getWorkItem must already find a work item
		// at construction.
		valuePanel = new TextPanel(panelContainer, objData, "value", getValue(), 100, objData instanceof DataOutput);
		bottomPanel.add(valuePanel);
		this.add(bottomPanel);
	}
	
	public void saveObjects() {
		String newValue = valuePanel.getText();
		// Saves only outputs whose text differs from the element's cached data, so an unchanged
		// field makes no store call.
		if (owner instanceof DataOutput && !newValue.equals(((ItemAwareElement)owner).getData())) {
			Long actInstId = (Long) getWorkItem().get("activity_instance_id");
			// Writes with the flag false, the same flag getValue reads with, unlike
			// DataSheetPanel's XML path, which uses true.
			BPMEngine.getEngine().getActivityService().updateActivityInstanceData(actInstId, ((ItemAwareElement)owner).getId(),
					newValue, false, false);
			((ItemAwareElement)owner).setData(newValue);
			// refresh the row of the parent table
			if (getParentPanel() instanceof TablePanel) {
				((TablePanel)getParentPanel()).addRow(getOwner());
			}
		}
	}
	
	/**
	 * Returns the table's owner inside a table, the work list's selected row inside a work list,
	 * and null for any other parent.
	 */
	private Map<?,?> getWorkItem() {
		Map<?,?> workItem = null;
		if (getParentPanel() instanceof TablePanel) {
			workItem = (Map<?,?>) ((TablePanel)getParentPanel()).getOwner();
		} else if (getParentPanel() instanceof WorkListPanel) {
			workItem = (Map<?,?>) ((WorkListPanel)getParentPanel()).getWorkListTable().getSelectedObject();
		}
		return workItem;
	}
	
	/**
	 * Returns an empty string when the store holds no data for this element.
	 */
	private String getValue() {
		String result = "";
		Long actInstId = (Long) getWorkItem().get("activity_instance_id");
		Object data = BPMEngine.getEngine().getActivityService().getActivityInstanceData(actInstId,
				((ItemAwareElement)owner).getId(), false);
		if (data != null) {
			result = data.toString();
		}
		return result;
	}
}
