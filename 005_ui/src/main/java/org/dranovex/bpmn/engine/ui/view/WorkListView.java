/*
 * Shows a work list panel in a dockable view that has a single refresh action. initView builds the
 * action and the panel; the refresh button and a "workItemChange" event both reload through
 * WorkListPanel.refreshWorkList. initView must run before either of these, since refreshWorkList
 * uses the workListPanel field it assigns.
 */
package org.dranovex.bpmn.engine.ui.view;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JScrollPane;

import org.dranovex.asaf.AppView;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.engine.ui.panel.WorkListPanel;

@Component(provide = AppView.class)
public class WorkListView extends AppView {

    private WorkListPanel workListPanel;

    public WorkListView() {
        super("worklist");
    }

    /**
     * The event key is taken from the old value, and keys other than "workItemChange" are ignored.
     */
    public void processEvent(final PropertyChangeEvent evt) {
        Object key = evt.getOldValue();
        if (key != null && "workItemChange".equals(key.toString())) {
            refreshWorkList();
        }
    }
    
    public void initView() {
        
        // Content is cleared first so that re-running initView replaces the scroll pane rather
        // than adding another.
        getContentPane().removeAll();

		DefaultDockActionSource source = new DefaultDockActionSource( new LocationHint( LocationHint.DOCKABLE, LocationHint.LEFT ) );

		source.add(createRefreshButtonAction());

		source.addSeparator();
		intern().setActionOffers(source);
        
        workListPanel = new WorkListPanel(new PanelContainer(), bundleContext);

        JScrollPane scrollPane = new JScrollPane(workListPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane);

    }

    /**
     * Text and icon come from the "refresh" resource keys. The action is never disabled here, so
     * it works as soon as it is offered.
     */
    private DockAction createRefreshButtonAction() {
        SimpleButtonAction action = new SimpleButtonAction();
        action.setText(ResourceMap.getString("refresh.Action.text"));
        action.setIcon(ResourceMap.getImageIcon("refresh.Action.icon"));

        action.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshWorkList();
            }
        });

        return action;
    }

    private void refreshWorkList() {

        // The reload is left entirely to the panel; the view keeps no list state of its own.
        workListPanel.refreshWorkList();
    }

}
