/*
 * Lets the user pick a stored BPMN definition and start processes from it. The constructor lists
 * the definitions from the repository service. Selecting one parses its content once, caches it by
 * def_id, checks its imports and fills the init data panel from the first starting process. The
 * validation error flag stays set until a usable definition is selected, and saveObjects then
 * stores the definition, creates process instances and starts each one.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.service.ProcessService;
import org.dranovex.bpmn.engine.ui.panel.data.ProcessInitDataPanel;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.elements.Import;

public class StartProcessPanel extends Panel {

	private static final long serialVersionUID = -9215297193825446996L;

	/**
	 * Parsed definitions keyed by def_id. They are filled on selection and read again by
	 * saveObjects, so the content is not parsed twice.
	 */
	private Map<String, Definitions> definitionsMap = new HashMap<String, Definitions>();

	private JList definitionlist;

	private DefinitionListItem selectedItem;

	private ProcessInitDataPanel processInitDataPanel;

	public StartProcessPanel(PanelContainer panelContainer, Object owner) {
		super(panelContainer, owner);
		setLayout(new BorderLayout());

		List<Object> list = new ArrayList<Object>();
		List<Map<String, Object>> definitions = BPMEngine.getEngine().getRepositoryService().getBPMNDefinitionList();
		for (Map<String, Object> definition : definitions) {
			list.add(new DefinitionListItem(definition));
		}

		// Start Process List
		definitionlist = new JList(list.toArray());
		definitionlist.setBorder(BorderFactory.createTitledBorder(ResourceMap
				.getString("definitions.title")));
		definitionlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		definitionlist.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				DefinitionListItem selectedValue = (DefinitionListItem) definitionlist
						.getSelectedValue();
				// JList can report several selection events for one choice, and comparing by
				// identity skips the repeats. A cleared selection is remembered as null but
				// otherwise ignored.
				if (selectedValue == selectedItem) {
					return;
				}
				selectedItem = selectedValue;
				if (selectedItem == null) {
					return;
				}
				// Resets messages, the validation flag and earlier init data so nothing from the
				// previously selected definition carries over.
				getPanelContainer().clearMessage();// clear all messages
				getPanelContainer().getParentDialog().setHasValidationError(
						false);
				processInitDataPanel.clearData();
				
				Map<String, Object> definition = (Map)selectedItem.getObject();
				Definitions defs = definitionsMap.get(definition.get("def_id"));
				if (defs == null) {
					defs = BPMEngine.getEngine().getRepositoryService().getBPMNDefinition((byte[])definition.get("def_content"));
					definitionsMap.put((String)definition.get("def_id"), defs);
				}

				for (Object impt : defs.getImportList()) {
					String location = ((Import) impt).getLocation();
					// An import counts as reachable when its location is an existing local file or
					// starts with "http". The first one failing this leaves a warning, marks the
					// dialog invalid and skips filling the init data.
					if (!new File(location).exists() && !location.startsWith("http")) {
						getPanelContainer().setWarningMessage(ResourceMap.getString("importedFileNotFound.text", location));
						getPanelContainer().getParentDialog().setHasValidationError(
								true);
						return;
					}
				}

				List<BPMNProcess> processes = defs.getStartingProcesses();
				if (processes.size() > 0) {
					// Only the first starting process supplies init data: its properties, then its
					// data objects, then its data inputs.
					BPMNProcess process = processes.get(0);
					List<XMLElement> dataElements = process.getPropertyList();
					dataElements.addAll(process.getDataObjects());
					dataElements.addAll(process.getDataInputs());
					processInitDataPanel.init(dataElements);
				} else {
					getPanelContainer().setWarningMessage(ResourceMap.getString("noStartingProcess.text"));
					getPanelContainer().getParentDialog().setHasValidationError(
							true);
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportView(definitionlist);
		add(scrollPane, BorderLayout.WEST);
		
		// The listener reads this field only when a selection happens, which is after the
		// constructor has assigned it here.
		processInitDataPanel = new ProcessInitDataPanel(panelContainer, null);
		processInitDataPanel.setBorder(BorderFactory.createTitledBorder(ResourceMap
				.getString("initData.title")));
		JScrollPane dataScrollPane = new JScrollPane();
		dataScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		dataScrollPane.setViewportView(processInitDataPanel);
		add(dataScrollPane, BorderLayout.CENTER);
		
		// Starts with a prompt and the validation error set; the selection listener clears both
		// once a definition is picked.
		getPanelContainer().setWarningMessage(ResourceMap.getString("selectDefinition.text"));// not selected
		getPanelContainer().getParentDialog().setHasValidationError(true);
	}
	
	@Override
	public void saveObjects() {
		if (selectedItem == null) return;
		Map<String, Object> definition = (Map)selectedItem.getObject();
		// The id returned by createDefinition is written back into the definition map. Instances
		// are then created from it under user "admin", together with the cached parsed
		// Definitions.
		definition.put("id", BPMEngine.getEngine().getRepositoryService().createDefinition(definition));
		ProcessService processService = BPMEngine.getEngine().getProcessService();
		
		Map<Long, BPMNProcess> processInstances = processService.createProcessInstances(definition, "admin", definitionsMap.get(definition.get("def_id")));

		for (Map.Entry<Long, BPMNProcess> entry : processInstances.entrySet()) {
			processService.startProcess(entry.getKey(), entry.getValue());
		}
	}

}
