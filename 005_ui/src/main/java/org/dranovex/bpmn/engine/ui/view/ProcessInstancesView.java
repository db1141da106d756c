/*
 * Shows the engine's process instances in a table inside a dockable view, with toolbar actions to
 * start, resume, suspend, terminate and delete instances and to refresh the list. initView builds
 * the button actions, the table and its listeners, and it must run before processEvent or any
 * button fires, because both read instancesTable and the button fields it assigns. The selection
 * listener enables the per-row buttons from the selected row's "state" string and from the states
 * of all instances that share its "global_key". Each button's listener branches on the type string
 * given to createButtonAction and calls the engine's process or repository service. The table is
 * refilled from getProcessInstanceList by the refresh button or an "instanceChange" event.
 */
package org.dranovex.bpmn.engine.ui.view;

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

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ui.panel.EngineDialog;
import org.dranovex.bpmn.engine.ui.panel.EngineTableGenerator;

@Component(provide = AppView.class)
public class ProcessInstancesView extends AppView {

    /**
     * Rows come back from getSelectedObject as Map<String, Object>; the keys read here are id,
     * def_id, global_key, state and process_name.
     */
    private TablePanel instancesTable;
    /**
     * createButtonAction creates these per-row buttons disabled, and tableListener enables or
     * disables them as the selection changes.
     */
    private SimpleButtonAction resumeButton;
    private SimpleButtonAction suspendButton;

    private SimpleButtonAction terminateButton;

    private SimpleButtonAction deleteButton;

    /**
     * deleteAllButton and refreshButton are enabled once in initView, and the selection never
     * changes them.
     */
    private SimpleButtonAction deleteAllButton;

    private SimpleButtonAction refreshButton;

    /**
     * Enablement is recomputed on every selection change. For example, "open.running" enables
     * terminate and suspend, and "open.notRunning.suspended" enables terminate and resume. A state
     * starting with "closed" enables delete, unless another instance with the same global key is
     * still open.
     */
    private ListSelectionListener tableListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            Map<String, Object> instance = (Map<String, Object>) instancesTable.getSelectedObject();
            if (instance != null) {
                String globalKey = (String) instance.get("global_key");
                // Every instance sharing the selected row's global key is fetched, but here they
                // only decide whether delete stays enabled.
                List<Map<String, Object>> processInstances = BPMEngine.getEngine().getProcessService().getProcessInstances(globalKey);
                boolean isOpen = false;
                String state = (String) instance.get("state");
                // The "open"/"closed" prefix decides terminate and delete, while resume and
                // suspend need an exact state match.
                terminateButton.setEnabled(state.startsWith("open"));
                resumeButton.setEnabled(state.equals("open.notRunning.suspended"));
                suspendButton.setEnabled(state.equals("open.running"));
                deleteButton.setEnabled(state.startsWith("closed"));
                // The scan stops at the first sibling whose state starts with "open".
                for (Map<String, Object> pi : processInstances) {
                    state = (String) pi.get("state");
                    if (state.startsWith("open")) {
                        isOpen = true;
                        break;
                    }
                }
                // an instance sharing the global key is still open
                if (isOpen) {
                    deleteButton.setEnabled(false);
                }
            } else {
                // With nothing selected, all four row buttons are disabled.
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

    /**
     * The event key is read from the old value, not the property name, and any key other than
     * "instanceChange" is ignored.
     */
    public void processEvent(final PropertyChangeEvent evt) {
        Object key = evt.getOldValue();
        if (key != null && "instanceChange".equals(key.toString())) {
            refreshInstancesTable();
        }
    }
    
    public void initView() {
        
        // Clearing the content first means a repeated initView call does not add a second scroll
        // pane.
        getContentPane().removeAll();

		// The action source is hinted to sit at the left of the dockable.
		DefaultDockActionSource source = new DefaultDockActionSource( new LocationHint( LocationHint.DOCKABLE, LocationHint.LEFT ) );

        // start needs no selection, so it is enabled at once and kept only as a local.
        SimpleButtonAction startButton = createButtonAction("start");
        startButton.setEnabled(true);
        source.add(startButton);
        source.addSeparator();

		resumeButton = createButtonAction("resume");
		source.add(resumeButton);

		suspendButton = createButtonAction("suspend");
		source.add(suspendButton);

		terminateButton = createButtonAction("terminate");
		source.add(terminateButton);

		deleteButton = createButtonAction("deleteInstance");
		source.add(deleteButton);

        deleteAllButton = createButtonAction("deleteAll");
        deleteAllButton.setEnabled(true);
        source.add(deleteAllButton);

        refreshButton = createButtonAction("refresh");
        refreshButton.setEnabled(true);
        source.add(refreshButton);

        source.addSeparator();
        intern().setActionOffers(source);

        List<String> columns = new ArrayList<String>();

        columns.add("id");
        columns.add("def_name");
        columns.add("process_name");
        columns.add("version");
        columns.add("owner");
        columns.add("state");
        columns.add("create_time");
        columns.add("update_time");

        // The table starts with the full instance list from the process service, shown in the
        // column order listed above.
        instancesTable = new TablePanel(new PanelContainer(), bundleContext, EngineTableGenerator.getInstance(), "instances", null,
                columns, BPMEngine.getEngine().getProcessService().getProcessInstanceList(), 260, 1, false, true);

        // tableListener reads instancesTable only when an event fires, so it has to be registered
        // after the table has been assigned.
        instancesTable.getTable().getSelectionModel().addListSelectionListener(tableListener);

        instancesTable.getTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // On a double-click, an existing tab keyed by a File built from global_key is
                // reused and given the new row map. Otherwise a tab is built from the definition
                // content for def_id and the active activities for id. Either way the tab is
                // brought to front, titles the frame and is registered with the engine as a viewer
                // for the global key.
                if (e.getClickCount() > 1) {
                    Map<String, Object> instance = (Map<String, Object>) instancesTable.getSelectedObject();
                    ProcessInstanceFileTab tab = (ProcessInstanceFileTab) ASAF.getFileTab(new File((String) instance.get("global_key")));
                    if (tab == null) {
                        InputStream is = BPMEngine.getEngine().getRepositoryService().getBPMNDefinitionContent((Long)instance.get("def_id"));
                        tab = new ProcessInstanceFileTab(is, instance,
                                BPMEngine.getEngine().getActivityService().getActiveActivities((Long)instance.get("id")));
                        ASAF.showFileTab(tab);
                    } else {
                        tab.setProcessInstance(instance);
                    }
                    tab.toFront();
                    
                    ASAF.setFrameTitle(tab.getFilePath(),null);
                    BPMEngine.getEngine().addInstanceViewer((String) instance.get("global_key"), tab);

                }
            }
        });

        // The vertical scroll bar is always shown; the horizontal one appears only when needed.
        JScrollPane scrollPane = new JScrollPane(instancesTable);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane);
        
    }

	/**
	 * The list is queried again in full and the table content replaced; there is no incremental
	 * update.
	 */
	private void refreshInstancesTable() {
        List<Map<String, Object>> instances = BPMEngine.getEngine().getProcessService().getProcessInstanceList();
        instancesTable.fillTableContent(instances);
    }

    /**
     * Text and icon come from resource keys built from the type, e.g. "deleteInstance.Action.text"
     * and "deleteInstance.Action.icon". Each action starts disabled, and its listener branches on
     * the captured type, so the type passed here must match one of the strings tested below.
     */
    private SimpleButtonAction createButtonAction(final String type) {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(ResourceMap.getString(type + ".Action.text"));
		action.setIcon(ResourceMap.getImageIcon(type + ".Action.icon"));
		action.setEnabled(false);

		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

                if ("start".equals(type)) {
                    EngineDialog.createDialog().show(false, "start", null,
							"startProcess");
				} else if ("refresh".equals(type)) { 
                    refreshInstancesTable();
                } else {
                    // Row actions read the selection at click time. processInstances then holds
                    // every instance that shares the selected row's global key.
                    Map<String, Object> instance = (Map<String, Object>) instancesTable.getSelectedObject();

                    List<Map<String, Object>> processInstances = null;
                    if (instance != null) {
                        String globalKey = (String) instance.get("global_key");
                        processInstances = BPMEngine.getEngine().getProcessService().getProcessInstances(globalKey);
                    } 
                    if ("resume".equals(type)) {
                        // resume and suspend act only on the selected row's id, not on its
                        // siblings.
                        BPMEngine.getEngine().getProcessService().resumeProcess((Long)instance.get("id"));
                    } else if ("suspend".equals(type)) {
                        BPMEngine.getEngine().getProcessService().suspendProcess((Long)instance.get("id"));
                    } else if ("terminate".equals(type)) {
                        if (JOptionPane.showConfirmDialog(null, ResourceMap
                                .getString("terminate.text", (String) instance.get("process_name")),
                                ResourceMap.getString("confirmTerminate.Dialog.title"),
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
                        {
                            // terminate ends every open instance sharing the global key, not just
                            // the selected one. It then clears highlights for the selected id
                            // only.
                            for (Map<String, Object> pi : processInstances) {
                                String state = (String) pi.get("state");
                                if (state.startsWith("open")) {
                                    BPMEngine.getEngine().getProcessService().terminateProcess((Long)pi.get("id"));
                                }
                            }
                            BPMEngine.getEngine().getProcessService().clearHighLights((Long)instance.get("id"));
                        }
					} else if ("deleteInstance".equals(type)) {
						if (JOptionPane.showConfirmDialog(null, ResourceMap
                                .getString("delete.text", (String) instance.get("process_name")),
								ResourceMap.getString("confirmDelete.Dialog.title"),
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
                        {
                            // Every instance sharing the global key is deleted, whatever its
                            // state, and the tab for that key is closed. Afterwards the definition
                            // referenced by the selected row's def_id is deleted.
                            for (Map<String, Object> pi : processInstances) {
                                BPMEngine.getEngine().getProcessService().deleteProcessInstance((Long)pi.get("id"));
                                FileTab tab = ASAF.getFileTab(new File((String)instance.get("global_key")));
                                if (tab != null) {
                                    tab.closeTab();
                                }
                            }
                            BPMEngine.getEngine().getRepositoryService().deleteDefinition((Long)instance.get("def_id"));

						}
					} else if ("deleteAll".equals(type)) {
                        // Only instances whose list query matches "closed" are deleted. An empty
                        // result skips the confirmation dialog entirely.
                        List<Map<String, Object>> closedInstances = BPMEngine.getEngine().getProcessService().getProcessInstanceList("closed");
                        if (!closedInstances.isEmpty() && JOptionPane.showConfirmDialog(null,
                                ResourceMap.getString("deleteAll.text"),
                                ResourceMap.getString("confirmDelete.Dialog.title"),
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
                        {
                            // Each row's definition is deleted once no instance is left on it.
                            Set<Long> def_ids = new HashSet<Long>();
                            for (Map<String, Object> r : closedInstances) {
                                def_ids.add((Long)r.get("def_id"));
                                BPMEngine.getEngine().getProcessService().deleteProcessInstance((Long)r.get("id"));
                                FileTab tab = ASAF.getFileTab(new File((String) r.get("global_key")));
                                if (tab != null) {
                                    tab.closeTab();
                                }
                            }
                            // Every instance still listed after the deletions, in any state, keeps
                            // its def_id alive. For example, with closed rows on defs 3 and 5 and
                            // an open instance on def 5, only def 3 is deleted.
                            for (Map<String, Object> r : BPMEngine.getEngine().getProcessService().getProcessInstanceList()) {
                                def_ids.remove(r.get("def_id"));
                            }
                            for (Long def_id : def_ids) {
                                BPMEngine.getEngine().getRepositoryService().deleteDefinition(def_id);
                            }
                        }
                    }
                }

			}
		});

        return action;
    }

}
