/*
 * Lists every engine process instance in a table, with dock toolbar buttons to start, resume,
 * suspend, terminate, delete, delete all and refresh. A row selection enables buttons from the
 * row's state string and from the other instances that share its global key. A double-click opens
 * or updates a ProcessInstanceFileTab for the instance. Terminate and delete act on the selected
 * row's whole group of instances sharing that key, through the engine's process and repository
 * services. An "instanceChange" event or the refresh button reloads the table, and initView must
 * run first because it creates the table and buttons the listeners use.
 */
package org.dranovex.bpmn.engine.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineDialog;
import org.dranovex.bpmn.engine.ProcessInstanceFileTab;
import org.dranovex.bpmn.engine.panels.EngineTableGenerator;

@Component(
		provide = {AppView.class}
)
public class ProcessInstancesView extends AppView {

	// Created in initView; the selection listener, the double-click handler and the button actions
	// all read its selected row.
	private TablePanel instancesTable;

	// Starts disabled through createButtonAction and is toggled by tableListener from the selected
	// instance's state.
	private SimpleButtonAction resumeButton;
	private SimpleButtonAction suspendButton;
	private SimpleButtonAction terminateButton;
	private SimpleButtonAction deleteButton;
	private SimpleButtonAction deleteAllButton;
	private SimpleButtonAction refreshButton;
	// Recomputes the enabled state of the four state-dependent buttons on every selection change.
	private ListSelectionListener tableListener = new ListSelectionListener() {

		public void valueChanged(ListSelectionEvent e) {
			Map<String, Object> selectedInstance = (Map<String, Object>) instancesTable.getSelectedObject();
			if (selectedInstance != null) {
				String definitionKey = (String) selectedInstance.get("global_key");
				// Every instance sharing the selected row's global key is fetched, because the
				// delete button depends on the whole group and not only on the selected row.
				List<Map<String, Object>> instances = BPMEngine.getEngine(app).getProcessService().getProcessInstances(definitionKey);
				String state = (String) selectedInstance.get("state");

				// States are dotted strings matched by prefix or whole value: any "open..." state
				// can be terminated, only "open.notRunning.suspended" resumed, only "open.running"
				// suspended, and any "closed..." state deleted.
				terminateButton
						.setEnabled(state.startsWith("open"));
				resumeButton
						.setEnabled(state.equals("open.notRunning.suspended"));
				suspendButton
						.setEnabled(state.equals("open.running"));
				deleteButton
						.setEnabled(state.startsWith("closed"));
				// Delete is switched off again when any instance with the same global key is still
				// open; for example a closed row whose key also has an "open.running" instance
				// ends with delete disabled, and the listener returns there.
				for (Map<String, Object> instance : instances) {
					if (((String) instance.get("state")).startsWith("open")) {
						deleteButton
								.setEnabled(false);
						return;
					}
				}
			} else {
				terminateButton.setEnabled(false);
				resumeButton.setEnabled(false);
				suspendButton.setEnabled(false);
				deleteButton.setEnabled(false);
			}
		}
	};

	public ProcessInstancesView() {
		super("processInstances");
	}

	@Override
	public void processEvent(PropertyChangeEvent e) {
		// Only the "instanceChange" name reloads the table; a null old value or any other name is
		// ignored.
		Object oldValue = e.getOldValue();
		if (oldValue == null) {
			return;
		} else if ("instanceChange".equals(oldValue.toString())) {
			refreshInstancesTable();
		}
	}

	@Override
	public void initView(App app) {
		if (app == null) {
			setInited(false);
			return;
		}
		this.app = app;

		// Every action is offered on the dockable's left side, in the order it is added.
		DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

        SimpleButtonAction startButton = createButtonAction("start");
		// Start, deleteAll and refresh are enabled once here and are never touched by
		// tableListener.
		startButton.setEnabled(true);
		source.add(startButton);
		source.addSeparator();

		resumeButton = createButtonAction("resume");
		source.add(resumeButton);
		suspendButton = createButtonAction("suspend");
		source.add(suspendButton);
		terminateButton = createButtonAction("terminate");
		source.add(terminateButton);
		deleteButton = createButtonAction("delete");
		source.add(deleteButton);
		deleteAllButton = createButtonAction("deleteAll");
		deleteAllButton.setEnabled(true);
		source.add(deleteAllButton);
		refreshButton = createButtonAction("refresh");
		refreshButton.setEnabled(true);
		source.add(refreshButton);

		source.addSeparator();

		intern().setActionOffers(source);

		// Column keys read from each instance map, in display order.
		List<String> attributes = new ArrayList<String>();
		attributes.add("id");
		attributes.add("def_name");
		attributes.add("process_name");
		attributes.add("version");
		attributes.add("owner");
		attributes.add("state");
		attributes.add("create_time");
		attributes.add("update_time");
		instancesTable = new TablePanel(new PanelContainer(app, rb), bundleContext, EngineTableGenerator.getInstance(),
				"instances", null, attributes, BPMEngine.getEngine(app).getProcessService().getProcessInstanceList(), 260, 1, false, true);
		// The selection listener must be attached here, after the buttons exist, because it
		// enables and disables them.
		instancesTable.getTable().getSelectionModel().addListSelectionListener(tableListener);
		instancesTable.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only double-clicks open an instance; its global key serves as the file path that
				// identifies its tab, so an existing tab for that key just receives the new
				// instance map.
				if (e.getClickCount() > 1) {
					Map<String, Object> instance = (Map<String, Object>) instancesTable.getSelectedObject();
					File file = new File((String) instance.get("global_key"));
					FileTab fileTab = app.getFileTab(file);
					if (fileTab == null) {
						// A new tab is built from the stored BPMN definition content for the
						// instance's def_id and from the instance's currently active activities.
						InputStream content = BPMEngine.getEngine(app).getRepositoryService()
								.getBPMNDefinitionContent((Long) instance.get("def_id"));
						fileTab = new ProcessInstanceFileTab(bundleContext,
								content, instance,
								BPMEngine.getEngine(app).getActivityService().getActiveActivities((Long) instance.get("id")));
						app.getWorkingArea().show(fileTab);
					} else {
						((ProcessInstanceFileTab)fileTab).setProcessInstance(instance);
					}
					// New and existing tabs alike are raised, and the frame title follows their
					// file path.
					fileTab.toFront();
					app.setFrameTitle(fileTab.getFilePath(), null);
				}
			}
		});
		JScrollPane tablePane = new JScrollPane(instancesTable);
		tablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tablePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(tablePane);
		setInited(true);
	}

	private void refreshInstancesTable()
	{
		// Reloads the full instance list, not only those of one global key.
		instancesTable.fillTableContent(BPMEngine.getEngine(app).getProcessService().getProcessInstanceList());
	}


	// Each button starts disabled, and its listener branches on the type key, which also names the
	// bundle entries; for example "terminate" reads "terminate.Action.text" and
	// "terminate.Action.icon".
	private SimpleButtonAction createButtonAction(final String type) {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString(type + ".Action.text"));
		action.setIcon(rb.getImageIcon(type + ".Action.icon"));
		action.setEnabled(false);
		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ("start".equals(type)) {
					// Start opens the engine dialog and does not read the table selection.
					EngineDialog.createDialog(app).show(false, "start", null, "startProcess");
				} else if ("refresh".equals(type)) {
					refreshInstancesTable();
				} else {
					Map<String, Object> selectedInstance = null;
					List<Map<String, Object>> instances = null;
					// For every remaining type, the selected row and all instances sharing its
					// global key are loaded before the branch for that type runs.
					selectedInstance = (Map<String, Object>) instancesTable.getSelectedObject();
					if (selectedInstance != null) {
						String definitionKey = (String) selectedInstance.get("global_key");
						instances = BPMEngine.getEngine(app).getProcessService()
								.getProcessInstances(definitionKey);
					}
					if ("resume".equals(type)) {

					} else if ("suspend".equals(type)) {

					} else if ("terminate".equals(type)) {
						// After confirmation, each still-open instance with the same global key is
						// terminated, then highlights are cleared for the selected instance's id
						// alone.
						if (JOptionPane.showConfirmDialog(null, rb.getString("terminate.text", (String)selectedInstance.get("process_name")),
								rb.getString("confirmTerminate.Dialog.title"),
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
							for(Map<String, Object> instance : instances)
							{
								if (((String)instance.get("state")).startsWith("open")) {
									BPMEngine.getEngine(app).getProcessService()
											.terminateProcess((Long) instance.get("id"));
								}
							}
							BPMEngine.getEngine(app).getProcessService().clearHighLights((Long) selectedInstance.get("id"));
						}
					} else if ("delete".equals(type)) {
						if (JOptionPane.showConfirmDialog(null, rb.getString("delete.text", (String)selectedInstance.get("process_name")),
								rb.getString("confirmDelete.Dialog.title"),
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
							// Every instance in the group is deleted and the tab opened for the
							// selected global key is closed when present; afterwards the selected
							// row's definition is removed through the repository service.
							for(Map<String, Object> instance : instances)
							{
								BPMEngine.getEngine(app).getProcessService().deleteProcessInstance((Long) instance.get("id"));
								FileTab fileTab = app.getFileTab(new File((String) selectedInstance.get("global_key")));
								if (fileTab != null) {
									fileTab.closeTab();
								}
							}
							BPMEngine.getEngine(app).getRepositoryService().deleteDefinition((Long) selectedInstance.get("def_id"));
						}
					} else if ("deleteAll".equals(type)) {
						// Only instances listed as "closed" are taken; with none, no dialog is
						// shown and nothing changes.
						List<Map<String, Object>> closedInstances = BPMEngine.getEngine(app).getProcessService().getProcessInstanceList("closed");
						if (!closedInstances.isEmpty() && JOptionPane.showConfirmDialog(null, rb.getString("deleteAll.text"),
								rb.getString("confirmDelete.Dialog.title"),
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
							// Each listed instance's definition is deleted once no instance is left on it.
							Set<Long> defIds = new HashSet<Long>();
							for (Map<String, Object> instance : closedInstances) {
								defIds.add((Long) instance.get("def_id"));
								BPMEngine.getEngine(app).getProcessService().deleteProcessInstance((Long) instance.get("id"));
								FileTab fileTab = app.getFileTab(new File((String) instance.get("global_key")));
								if (fileTab != null) {
									fileTab.closeTab();
								}
							}
							// Definitions still used by any remaining instance, open ones
							// included, drop out of the set; for example if the closed instances
							// used definitions 4 and 7 and an open instance still uses 7, only 4
							// is deleted.
							for (Map<String, Object> instance : BPMEngine.getEngine(app).getProcessService().getProcessInstanceList()) {
								defIds.remove(instance.get("def_id"));
							}
							for (Long defId : defIds) {
								BPMEngine.getEngine(app).getRepositoryService().deleteDefinition(defId);
							}
						}
					}
				}
			}
		});

		return action;
	}
}
