/*
 * Shows the engine's work list in a scrolling panel that has a single refresh action. A
 * "workItemChange" event or a click on the refresh button asks the panel to reload its items.
 * initView must succeed first, since it creates the panel that every refresh delegates to.
 */
package org.dranovex.bpmn.engine.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JScrollPane;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.bpmn.engine.panels.WorkListPanel;

@Component(
        provide = {AppView.class}
)
public class WorkListView extends AppView {

    // Created in initView; refreshWorkList delegates to it, so events or clicks before
    // initialization find it null.
    private WorkListPanel workListPanel;

    public WorkListView() {
        super("worklist");
    }

    @Override
    public void processEvent(PropertyChangeEvent e) {
        Object oldValue = e.getOldValue();
        // Only "workItemChange" triggers a reload; a null old value or any other name is ignored.
        if (oldValue == null) {
            return;
        } else if ("workItemChange".equals(oldValue.toString())) {
            refreshWorkList();
        }
    }

    @Override
    public void initView(App app) {
        // A null App leaves the view marked uninitialized, with no panel or action built.
        if (app == null) {
            setInited(false);
            return;
        }
        this.app = app;

        DefaultDockActionSource source = new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
        // The refresh action is the only offer, placed on the dockable's left side and followed by
        // a separator.
        source.add(createRefreshButtonAction());
        source.addSeparator();
        intern().setActionOffers(source);
        workListPanel = new WorkListPanel(new PanelContainer(app, rb), bundleContext);
        JScrollPane tablePane = new JScrollPane(workListPanel);
        tablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        tablePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(tablePane);
        setInited(true);
    }

    // Text and icon come from the "refresh.Action.text" and "refresh.Action.icon" bundle entries,
    // and a click runs the same reload as a "workItemChange" event.
    private DockAction createRefreshButtonAction() {
        SimpleButtonAction action = new SimpleButtonAction();
        action.setText(rb.getString("refresh.Action.text"));
        action.setIcon(rb.getImageIcon("refresh.Action.icon"));
        action.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshWorkList();
            }
        });

        return action;
    }

    private void refreshWorkList() {
        workListPanel.refreshWorkList();
    }
}
