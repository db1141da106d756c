/*
 * Shows one simple data element from a map holding the element under "data_element" and its value
 * under "data_value". Id and name sit in a left column and type and value in a right one, side by
 * side. Only the value field can be editable, as canEdit sets.
 */
package org.dranovex.bpmn.engine.ui.panel.data;

import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class SimpleDataPanel extends Panel {

	private static final long serialVersionUID = -5839630451378862789L;

	private TextPanel valuePanel;

	public SimpleDataPanel(PanelContainer panelContainer, Map<?,?> data, boolean canEdit) {
		super(panelContainer, data);
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		ItemAwareElement objData = (ItemAwareElement) data.get("data_element");

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		// Each field is bound to the element's attribute of that name, read through the element's
		// complex-element view.
		topPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("id"), "id", objData.getId(), 50, false));
		topPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("name"), "name", objData.getName(), 50, false));
		this.add(topPanel);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		// The type field shows the structure reference and is bound to the itemSubjectRef
		// attribute.
		bottomPanel.add(new TextPanel(panelContainer, ((XMLComplexElement)objData).get("itemSubjectRef"), "type", objData.getStructureRef(), 100, false));
		// The value field is bound to the element itself and starts with the map's value text.
		valuePanel = new TextPanel(panelContainer, objData, "value", (String)data.get("data_value"), 100, canEdit);
		bottomPanel.add(valuePanel);
		this.add(bottomPanel);
	}
	
	public void saveObjects() {
	}
}
