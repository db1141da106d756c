/*
 * Shows the runtime data for whatever is selected in the open process-instance tab. processEvent
 * reacts to "selectFile" and "selectActivity" view events and reads the selected graph cell. It
 * then looks up the matching process instance through the engine services and passes the resulting
 * rows to the data panel, with a bold HTML title. Any other key except "peersChange" clears the
 * panel. initView has to run first: processEvent does nothing while the panel is null, and
 * clearData writes to the title label.
 */
package org.dranovex.bpmn.engine.ui.view;

import aQute.bnd.annotation.component.Component;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ui.panel.data.ProcessDataPanel;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.Participant;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.events.Event;
import org.dranovex.model.bpmn.elements.gateways.Gateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

@Component(provide = AppView.class)
public class ProcessDataView extends AppView {

	private ProcessDataPanel processDataPanel;
	private JLabel title;

	public ProcessDataView () {
		super("processData");
	}

	@Override
	public void processEvent(PropertyChangeEvent evt) {

		// The event's old value carries the event key. A null key or "peersChange" leaves the view
		// as it is.
		Object key = evt.getOldValue();
		if (key != null && !"peersChange".equals(key.toString()) && processDataPanel != null) {

			// A "selectActivity" key is accepted without checking the tab type, so the cast below
			// relies on the selected tab being a ProcessInstanceFileTab.
			if (("selectFile".equals(key.toString()) && ASAF.getSelectedFileTab() instanceof ProcessInstanceFileTab) ||
					"selectActivity".equals(key.toString())) {

				ProcessInstanceFileTab processInstanceFileTab = (ProcessInstanceFileTab) ASAF.getSelectedFileTab();
				Graph graph = processInstanceFileTab.getGraph();
				Object value = graph.getModel().getValue(graph.getSelectionCell());

				FlowNode flowNode = null;
				if (value instanceof FlowNode) {
					flowNode = (FlowNode) value;
				}

				List<Map<String, Object>> dataDefs = null;
				if (flowNode != null) {
					// The node's parent process id and the tab instance's global_key identify the
					// process instance. An empty result clears the data and shows only the node's
					// title.
					Map<String, Object> process = BPMEngine.getEngine().getProcessService().getProcessInstance(
							BPMNModelUtils.getParentProcess(flowNode).getId(),
							(String) processInstanceFileTab.getProcessInstance().get("global_key"));

					if (process.isEmpty()) {
						clearData();
						setTitle(flowNode);
						return;
					}

					// A subprocess reads data through the process-data query, using its own data
					// definitions. Every other flow node uses activity instance data.
					if (flowNode instanceof SubProcess) {
						dataDefs = BPMEngine.getEngine().getProcessService().getProcessInstanceData(
								((SubProcess)flowNode).getData(), (Long) process.get("id"));
					} else {
						dataDefs = BPMEngine.getEngine().getActivityService().getActivityInstanceData(
								(Long) process.get("id"), flowNode);
					}

					showData(flowNode, dataDefs);
					return;
				}

				// A selected pool resolves to its referenced process. A pool without a process
				// changes nothing but still returns, so the fallback below is skipped.
				if (value instanceof Participant) {
					BPMNProcess bpmnProcess = ((Participant)value).getRefProcess();
					if (bpmnProcess != null) {

						Map<String, Object> process = BPMEngine.getEngine().getProcessService().getProcessInstance(
								bpmnProcess.getId(),
								(String) processInstanceFileTab.getProcessInstance().get("global_key"));

						if (process.isEmpty()) {
							clearData();
							setTitle(bpmnProcess);
							return;
						}

						dataDefs = BPMEngine.getEngine().getProcessService().getProcessInstanceData(
								bpmnProcess.getData(), (Long) process.get("id"));

						showData(bpmnProcess, dataDefs);
					}

					return;
				}

				// Nothing usable is selected (no cell, or a cell that is neither a flow node nor a
				// pool), so the data of the tab's own process instance is shown.
				Map<String, Object> process = processInstanceFileTab.getProcessInstance();
				BPMNProcess bpmnProcess = graph.getBpmnModel().getProcess((String) process.get("process_id"));
				dataDefs = BPMEngine.getEngine().getProcessService().getProcessInstanceData(
						bpmnProcess.getData(), (Long) process.get("id"));
				showData(bpmnProcess, dataDefs);
			} else {
				clearData();
			}
		}
	}

	private void showData(XMLElement model, List<Map<String, Object>> dataDefs) {

		setTitle(model);

		processDataPanel.setData(dataDefs);
	}

	private void clearData() {

		title.setText("");
		processDataPanel.setData(null);
	}

	@Override
	public void initView() {
		getContentPane().removeAll();

		JPanel titlePanel = new JPanel();
		titlePanel.setBorder(null);
		title = new JLabel();
		title.setBorder(null);
		titlePanel.add(title);

		processDataPanel = new ProcessDataPanel(new PanelContainer(), null);

		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.add(titlePanel, BorderLayout.NORTH);
		dataPanel.add(processDataPanel, BorderLayout.CENTER);

		add(dataPanel);
	}

	/**
	 * Only processes, activities, events and gateways get a prefixed title. For any other element
	 * the label is set to null.
	 */
	private void setTitle(XMLElement model) {

		String title = null;

		if (model instanceof BPMNProcess) {
			title = "Process: " + model.toString();
		} else if (model instanceof Activity) {
			title = "Activity: " + model.toString();
		} else if (model instanceof Event) {
			title = "Event: " + model.toString();
		} else if (model instanceof Gateway) {
			title = "Gateway: " + model.toString();
		}

		if (title != null) {
			this.title.setText(new StringBuilder()
					.append("<html><strong>")
					.append(title)
					.append("</strong></html>")
					.toString());
		} else {
			this.title.setText(null);
		}
	}
}
