/*
 * Shows a work item's data panels in a dialog and finishes the item. The option button only saves
 * the output data and closes the dialog, while saveObjects saves the data, completes the work item
 * and its activity in the engine, and refreshes the parent work list. The owner is the work item
 * map, read by key throughout.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ui.panel.data.DataPanel;
import org.dranovex.bpmn.engine.ui.panel.data.DataSheetPanel;
import org.dranovex.bpmn.engine.ui.panel.data.SimpleWorkItemDataPanel;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;

public class WorkItemPanel extends Panel {
	private static final long serialVersionUID = -3543624349927106913L;
	
	private DataSheetPanel dataSheetPanel;
	private SimpleWorkItemDataPanel simpleDataPanel;

	public WorkItemPanel(PanelContainer panelContainer, Object owner) {
		super(panelContainer, owner);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// DataPanel supplies the output sheet panel and the simple output panel; either may be
		// null, so every use checks first.
		DataPanel dataPanel = new DataPanel(panelContainer, owner);
		this.add(dataPanel);
		dataSheetPanel = dataPanel.getDataOutputSheetPanel();
		simpleDataPanel = dataPanel.getSimpleDataOutputPanel();
		
		// Without an option button, the dialog offers no save-only action.
		JButton optionButton = this.getDialog().getOptionButton();
		if (optionButton != null) {
			optionButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(dataSheetPanel != null) {
						dataSheetPanel.saveData();
					}
					if(simpleDataPanel != null) {
						simpleDataPanel.saveObjects();
					}
					
					JOptionPane.showMessageDialog(null, WorkItemPanel.this.rb.getString("dataSaved.text"), WorkItemPanel.this.rb.getString("App.title"), JOptionPane.PLAIN_MESSAGE);
					WorkItemPanel.this.getDialog().close();
				}
			});
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void saveObjects() {
		if(dataSheetPanel != null) {
			dataSheetPanel.saveData();
		}
		if(simpleDataPanel != null) {
			simpleDataPanel.saveObjects();
		}
		
		// The owner must be a map with Long id, process_instance_id, outer_instance_id and
		// activity_instance_id, an Integer loopCounter and a String activity_id.
		Map<String, Object> workItem = (Map<String, Object>)owner;
		BPMEngine engine = BPMEngine.getEngine();
		engine.getWorklistService()
			.completeWorkItem((Long)workItem.get("id"));
		
		Object[] processAndDefinitions = engine.getRepositoryService()
				.getBPMNDefinitionByInstance((Long) workItem.get("process_instance_id"));
		// Element 0 is the process id and element 1 the Definitions, as the casts require.
		BPMNProcess mainProcess = ((Definitions)processAndDefinitions[1]).getProcess((String)processAndDefinitions[0]);
		// The activity is looked up in the definition's process by activity_id, so
		// completeActivity gets the model element for the work item's step.
		Activity activity = (Activity)BPMNModelUtils
				.getFlowElement(mainProcess, (String)workItem.get("activity_id"));
		// Afterwards the parent panel is cast to WorkListPanel and refreshed, so this panel must
		// be opened with a work list as its parent.
		engine.getActivityService().completeActivity((Long) workItem.get("process_instance_id"), 
						(Long) workItem.get("outer_instance_id"), (Long) workItem.get("activity_instance_id"), 
						(Integer) workItem.get("loopCounter"), activity);
		
		((WorkListPanel)getParentPanel()).refreshWorkList();
	}

}
