/*
 * Shows the work list, with two filter combos, state and owner, above a table of work items. Any
 * combo change calls refreshWorkList, which requeries both the owner choices and the table from
 * the worklist service using the current filters. A double click on a row opens the selected work
 * item in a dialog, and WorkItemPanel.saveObjects calls refreshWorkList on its parent panel.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.panel.ComboItem;
import org.dranovex.asaf.panel.ComboPanel;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;

/**
 * The WorkList panel
 * 
 */
public class WorkListPanel extends Panel {
	private static final long serialVersionUID = -1384882150039413688L;

	private ComboPanel statePanel;
	private ComboPanel ownerPanel;
	private TablePanel workListTable;
	
	@SuppressWarnings("unchecked")
	public WorkListPanel(PanelContainer panelContainer, Object owner) {
		super(panelContainer, owner);
		this.setLayout(new BorderLayout());
		
		JPanel ownerChoicePanel = new JPanel();
		ownerChoicePanel.setLayout(new BoxLayout(ownerChoicePanel, BoxLayout.X_AXIS));
		this.add(ownerChoicePanel, BorderLayout.NORTH);
		
		// State choices are given as keys; refreshWorkList passes the selected item's text on as
		// the state filter.
		List<String> items = new ArrayList<String>();
		items.add("open.running");
		items.add("open.notRunning");
		items.add("open.suspended");
		statePanel = new ComboPanel(panelContainer, owner, "state", 
				items, true, false, true);
		statePanel.addActionListener(new FilterComboListener());
		ownerChoicePanel.add(statePanel);
		
		ownerPanel = new ComboPanel(panelContainer, owner, "owner", 
				BPMEngine.getEngine().getWorklistService().getWorkItemOwners(), 
				true, false, true);
		ownerPanel.addActionListener(new FilterComboListener());
		ownerChoicePanel.add(ownerPanel);
		
		// Each key names a column, read from every work item map in the list.
		items = new ArrayList<String>();
		items.add("id");
		items.add("name");
		items.add("state");
		items.add("update_time");
		items.add("ownerName");
		workListTable = new TablePanel(panelContainer, owner, 
				EngineTableGenerator.getInstance(), "worklist", 
				null, items, 
				BPMEngine.getEngine().getWorklistService().getWorkList(), 
				260, 1, false, true);
		workListTable.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// Only double clicks act; the selected row's map is passed as owner with panel
				// type "workItem".
				if (me.getClickCount() > 1) {
					Map<String, Object> workItem = (Map<String, Object>)workListTable.getSelectedObject();
					EngineDialog.getInstance()
							.show(WorkListPanel.this, false, "complete", "save", workItem, "workItem");
				}
			}
		});
		this.add(workListTable);
	}
	
	public TablePanel getWorkListTable() {
		return workListTable;
	}
	
	public ComboPanel getStatePanel() {
		return statePanel;
	}
	
	public ComboPanel getOwnerPanel() {
		return ownerPanel;
	}
	
	@SuppressWarnings("unchecked")
	public void refreshWorkList() {
		ComboItem stateItem = (ComboItem)statePanel.getSelectedItem();
		ComboItem ownerItem = (ComboItem)ownerPanel.getSelectedItem();
		// If either combo has no selection, nothing is refreshed.
		if (stateItem != null && ownerItem != null) {
			String state = stateItem.toString();
			// An empty state or owner item means no filter and is passed on as null; otherwise the
			// owner is the "owner" entry of the selected item's map.
			if (state.isEmpty()) {
				state = null;
			}
			String owner = null;
			if (ownerItem.isEmpty()) {
				owner = null;
			} else {
				owner = (String)((Map<String, Object>)ownerItem.getObject()).get("owner");
			}
			// Owner choices are narrowed first with the same filters, then the table is refilled
			// with the matching work items.
			ownerPanel.refreshItem(BPMEngine.getEngine().getWorklistService()
					.getWorkItemOwners(state, owner));
			workListTable.fillTableContent(BPMEngine.getEngine().getWorklistService()
					.getWorkList(state, owner));
		}
	}
	
	/**
	 * Shared by both combos, so any filter change triggers refreshWorkList.
	 */
	class FilterComboListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refreshWorkList();
		}
	}

}
