/*
 * Lists the repository's BPMN definitions and, on save, registers the selected one and starts its
 * process instances. The dialog stays flagged invalid with a warning until a definition is
 * selected; saveObjects then works on the selected item's map.
 */
package org.dranovex.bpmn.engine.panels;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.service.ProcessService;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;

public class StartProcessPanel extends Panel {
	private static final long serialVersionUID = -9215297193825446996L;
	
	private JList definitionlist;
	
	@SuppressWarnings("rawtypes")
	public StartProcessPanel(PanelContainer panelContainer, Object owner) {
		super(panelContainer, owner);
		this.setLayout(new BorderLayout());
		
		// Each definition map is wrapped so the list shows its name and version.
		List<DefinitionListItem> listitems = new ArrayList<DefinitionListItem>();
		for (Map definition : BPMEngine.getEngine(panelContainer.getApp()).getRepositoryService().getBPMNDefinitionList()) {
			listitems.add(new DefinitionListItem(definition));
		}

		definitionlist = new JList(listitems.toArray());
		// Single selection, because saveObjects starts only one definition.
		definitionlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		definitionlist.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// A selection clears the warning and the validation error set at the end of the
				// constructor; clearing the selection sets them again.
				if (!definitionlist.isSelectionEmpty()) {
					getPanelContainer().clearMessage();
					getPanelContainer().getParentDialog().setHasValidationError(false);
				} else {
					getPanelContainer().setWarningMessage(rb.getString("selectDefinition.text"));
					getPanelContainer().getParentDialog().setHasValidationError(true);
				}
			}
		});
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportView(definitionlist);
		
		this.add(scrollPane);
		
		// Nothing is selected yet, so the dialog opens with the warning and flagged as invalid.
		this.getPanelContainer().setWarningMessage(rb.getString("selectDefinition.text"));
		this.getPanelContainer().getParentDialog().setHasValidationError(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void saveObjects() {
		// With no selection, nothing is created or started.
		DefinitionListItem listitem = (DefinitionListItem) definitionlist.getSelectedValue();
		if (listitem != null) {
			Map<String, Object> definition = (Map<String, Object>) listitem.getObject();
			// The id returned by createDefinition is written into the same map before that map
			// goes to createProcessInstances, which therefore receives the new id under "id".
			definition.put("id", BPMEngine.getEngine(panelContainer.getApp()).getRepositoryService().createDefinition(definition));
			
			ProcessService processService = BPMEngine.getEngine(panelContainer.getApp()).getProcessService();
			// Instances are created for the user "admin", and each returned entry's key and
			// process are passed to startProcess.
			for (Map.Entry<Long, BPMNProcess> entry : processService.createProcessInstances(definition, "admin").entrySet()) {
				processService.startProcess(entry.getKey(), entry.getValue());
			}
		}
	}

}
