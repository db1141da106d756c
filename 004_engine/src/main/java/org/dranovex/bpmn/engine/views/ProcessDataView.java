/*
 * Shows the stored data of a running BPMN process instance for whatever is selected in the
 * instance's diagram. Property-change events carry their name in the old value; a file or activity
 * selection resolves the selected graph cell to a flow node, a participant's process or the tab's
 * own process. The engine's process or activity service then supplies the data rows, and showData
 * puts them and a type-prefixed title into the panel. initView must run with a non-null App first,
 * because until then the panel is null and every event is ignored.
 */
package org.dranovex.bpmn.engine.views;

import aQute.bnd.annotation.component.Component;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ProcessInstanceFileTab;
import org.dranovex.bpmn.engine.panels.data.ProcessDataPanel;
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

@Component(
		provide = {AppView.class}
)
public class ProcessDataView extends AppView {

	// Created in initView; while it is null, processEvent returns at once, so nothing is shown
	// before the view has been initialized.
	private ProcessDataPanel processDataPanel;

	// Header label above the data panel; clearData empties it and setTitle fills it.
	private JLabel title;

	public ProcessDataView() {
		super("processData");
	}

	@Override
	public void processEvent(PropertyChangeEvent e) {
		// The event name travels in the old value and is compared through toString(); a null name
		// or "peersChange" leaves the display untouched, while any other unknown name reaches the
		// final else and clears it.
		Object oldValue = e.getOldValue();
		if (oldValue == null || "peersChange".equals(oldValue.toString())) {
			return;
		}
		if (processDataPanel == null) {
			return;
		}
		// A file selection loads data only when the selected tab is a ProcessInstanceFileTab, and
		// every "selectActivity" event loads data; all other names fall through to clearData.
		if (("selectFile".equals(oldValue.toString()) && app.getSelectedFileTab() instanceof ProcessInstanceFileTab) || "selectActivity".equals(oldValue.toString())) {
			ProcessInstanceFileTab fileTab = (ProcessInstanceFileTab) app.getSelectedFileTab();
			final Graph graph = fileTab.getGraph();
			// The model value of the selected cell decides what is shown: a FlowNode, a
			// Participant with a referenced process, or otherwise the tab's own process.
			Object nodeObj = graph.getModel().getValue(graph.getSelectionCell());
			FlowNode node = null;
			if (nodeObj instanceof FlowNode) {
				node = (FlowNode) nodeObj;
			}
			BPMNProcess process = null;
			if (node != null) {
				process = BPMNModelUtils.getParentProcess(node);
				// The instance is looked up by the node's parent process id and the tab instance's
				// "global_key"; an empty map means that process has no instance for this key, so
				// the panel is cleared and only the title is set.
				Map<String, Object> instance = BPMEngine.getEngine(app).getProcessService().getProcessInstance(process.getId(),
						(String) fileTab.getProcessInstance().get("global_key"));
				if (!instance.isEmpty()) {
					List<Map<String, Object>> data;
					// Sub-processes read their rows through the process service, using their own
					// data declarations; every other node reads activity-instance data keyed by
					// the instance id and the node.
					if (node instanceof SubProcess) {
						data = BPMEngine.getEngine(app).getProcessService().getProcessInstanceData(((SubProcess) node).getData(), (Long) instance.get("id"));
					} else {
						data = BPMEngine.getEngine(app).getActivityService().getActivityInstanceData((Long) instance.get("id"), node);
					}
					showData(node, data);
				} else {
					clearData();
					setTitle(node);
				}
			} else if (nodeObj instanceof Participant) {
				process = ((Participant) nodeObj).getRefProcess();
				// A participant without a referenced process leaves both panel and title as they
				// were.
				if (process != null) {
					Map<String, Object> instance = BPMEngine.getEngine(app).getProcessService().getProcessInstance(process.getId(),
							(String) fileTab.getProcessInstance().get("global_key"));
					if (!instance.isEmpty()) {
						showData(process, BPMEngine.getEngine(app).getProcessService().getProcessInstanceData(process.getData(),
								(Long) instance.get("id")));
					} else {
						clearData();
						setTitle(process);
					}
				}
			} else {
				// With neither a flow node nor a participant selected, the tab's own instance map
				// supplies the process id and the instance id directly, with no lookup by global
				// key.
				Map<String, Object> processInstance = fileTab.getProcessInstance();
				process = graph.getBpmnModel().getProcess((String) processInstance.get("process_id"));
				showData(process, BPMEngine.getEngine(app).getProcessService().getProcessInstanceData(process.getData(),
						(Long) processInstance.get("id")));
			}
		} else {
			clearData();
		}
	}

	// The title is set before the panel is filled, so both describe the same element.
	private void showData(XMLElement element, List<Map<String, Object>> data) {
		setTitle(element);
		processDataPanel.setData(element, data);
	}

	private void clearData()
	{
		title.setText("");
		// A null element and null data put the panel into its empty state.
		processDataPanel.setData(null, null);
	}

	@Override
	public void initView(App app) {
		// A null App marks the view uninitialized and builds no components, so later events stop
		// at the null-panel check.
		if (app == null) {
			setInited(false);
			return;
		}
		this.app = app;
		JPanel titlePanel = new JPanel();
		titlePanel.setBorder(null);
		title = new JLabel();
		title.setBorder(null);
		titlePanel.add(title);

		// The title panel sits north and the data panel fills the center of a BorderLayout
		// container.
		processDataPanel = new ProcessDataPanel(new PanelContainer(app, rb), null);
		JPanel container = new JPanel(new BorderLayout());
		container.add(titlePanel, BorderLayout.NORTH);
		container.add(processDataPanel, BorderLayout.CENTER);
		add(container);
		setInited(true);
	}

	private void setTitle(XMLElement element)
	{
		// Only processes, activities, events and gateways get a bold HTML title; for example a
		// process whose toString is "Order" gives "<html><strong>Process: Order</strong></html>",
		// while any other element sets the label text to null.
		String name = null;
		if (element instanceof BPMNProcess) {
			name = "Process: " + element.toString();
		} else if (element instanceof Activity) {
			name = "Activity: " + element.toString();
		}  else if (element instanceof Event) {
			name = "Event: " + element.toString();
		} else if (element instanceof Gateway) {
			name = "Gateway: " + element.toString();
		}
		if (name != null) {
			title.setText("<html><strong>" + name + "</strong></html>");
		} else {
			title.setText(null);
		}

	}
}
