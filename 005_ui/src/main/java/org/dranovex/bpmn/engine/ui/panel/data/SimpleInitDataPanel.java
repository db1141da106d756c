package org.dranovex.bpmn.engine.ui.panel.data;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * Edits the initial value of one simple data element of a process that is about to start. The value
 * is kept in the element (ItemAwareElement.setData), where the start reads it.
 */
public class SimpleInitDataPanel extends Panel {

	private static final long serialVersionUID = 2817733954602342167L;

	private TextPanel valuePanel;

	public SimpleInitDataPanel(PanelContainer panelContainer, ItemAwareElement objData) {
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
		valuePanel = new TextPanel(panelContainer, objData, "value", objData.getData() == null ? "" : objData.getData().toString(), 100, true);
		bottomPanel.add(valuePanel);
		this.add(bottomPanel);
	}

	public void saveObjects() {
		ItemAwareElement objData = (ItemAwareElement) owner;
		String newValue = valuePanel.getText();
		// An untouched empty field leaves the element without a value.
		if (!newValue.equals(objData.getData() == null ? "" : objData.getData().toString())) {
			objData.setData(newValue);
			// refresh the row of the parent table
			if (getParentPanel() instanceof TablePanel) {
				((TablePanel)getParentPanel()).addRow(objData);
			}
		}
	}
}
