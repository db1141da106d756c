/*
 * Drives the engine UI inside the framework's App. openViews builds the App reflectively, starts
 * the engine UI Activator with a proxy BundleContext and points the DAO at the inherited in-memory
 * connection. It then saves review.bpmn as the shared record and adds the instances, work list and
 * data views on the Swing thread. Tests start instances through the inherited helpers or the start
 * dialog, then work the components through the helpers at the bottom: dialogs are opened with
 * invokeLater and found by title, confirmations are answered from a background thread, and waitFor
 * polls after draining the event queue. Instances from earlier tests stay in the shared views.
 */
package org.dranovex.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.panel.Dialog;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.ui.Activator;
import org.dranovex.bpmn.engine.ui.panel.DefinitionListItem;
import org.dranovex.bpmn.engine.ui.panel.EngineDialog;
import org.dranovex.bpmn.engine.ui.panel.WorkListPanel;
import org.dranovex.bpmn.engine.ui.panel.data.ProcessDataPanel;
import org.dranovex.bpmn.engine.ui.panel.data.ProcessInitDataPanel;
import org.dranovex.bpmn.engine.ui.view.ProcessDataView;
import org.dranovex.bpmn.engine.ui.view.ProcessInstanceFileTab;
import org.dranovex.bpmn.engine.ui.view.ProcessInstancesView;
import org.dranovex.bpmn.engine.ui.view.WorkListView;
import org.dranovex.graph.view.Graph;
import org.junit.BeforeClass;
import org.osgi.framework.BundleContext;
import org.junit.Test;

import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

/**
 * The engine's views and dialogs in the framework's main window, as a user drives them: start
 * dialog, work list and its complete dialog, the instances' actions, the instance diagram and the
 * process data.
 */
public class EngineViewsTest extends EngineTestSupport {

    /**
     * Views shared by all tests; the helpers at the bottom read their content panes and dockables.
     */
    static ProcessInstancesView instancesView;
    static WorkListView workListView;
    static ProcessDataView dataView;
    /**
     * The repository record of review.bpmn; tests start copies of it through startOne, so this map
     * itself is not changed.
     */
    static Map<String, Object> record;

    @BeforeClass
    public static void openViews() throws Exception {
        // the framework's main window, and the engine bundle's activator as the launcher starts it
        App app = new App();
        // init is not public, so it is called reflectively, as in the editor tests.
        Method init = App.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(app);
        // The proxy context answers every call with null, which lets the activator start without a
        // framework.
        new Activator().start((BundleContext) Proxy.newProxyInstance(EngineViewsTest.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null));
        // Set after the activator has started, so the DAO works on the in-memory database opened
        // by EngineTestSupport.
        JdbcDao.getDao().setConnection(conn);
        // Saved under the id "reviewViews", which the start dialog test looks for in its list.
        record = repositoryRecord("review.bpmn", "reviewViews");
        // the views, as the framework adds the view services
        Method addView = App.class.getDeclaredMethod("addView", AppView.class);
        addView.setAccessible(true);
        instancesView = new ProcessInstancesView();
        workListView = new WorkListView();
        dataView = new ProcessDataView();
        // The views are added on the Swing thread; the lambda cannot throw checked exceptions, so
        // reflective failures are rethrown wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try {
                for (AppView view : new AppView[] { instancesView, workListView, dataView }) {
                    addView.invoke(app, view);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        app.show();
    }

    @Test
    public void theWindowMenuListsTheViews() {
        // Collects the texts of every item under the Window menu, nested ones included; other
        // items may be present as well.
        JMenuBar bar = App.getApp().getMainFrame().getJMenuBar();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if ("Window".equals(bar.getMenu(i).getText())) {
                for (JMenuItem item : all(bar.getMenu(i).getPopupMenu(), JMenuItem.class)) {
                    items.add(item.getText());
                }
            }
        }
        assertTrue(items.toString(), items.containsAll(java.util.Arrays.asList("Process Instances", "Work List", "Process Data", "Engine")));
    }

    @Test
    public void startDialogRefusesUntilADefinitionIsPickedThenStartsItWithTheDataEntered() throws Exception {
        Dialog dialog = EngineDialog.createDialog();
        // Shown through invokeLater because the dialog blocks while it is open; waitFor then waits
        // until it is showing.
        SwingUtilities.invokeLater(() -> dialog.show(false, "start", null, "startProcess"));
        waitFor(dialog::isShowing);
        JButton start = button(dialog, "Start");
        // Start stays disabled until a definition is selected in the list.
        assertFalse(start.isEnabled());
        JList<?> list = all(dialog, JList.class).get(0);
        // Picks the list row whose definition map has def_id "reviewViews"; if several match, the
        // last one stays selected.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                Map<?, ?> definition = (Map<?, ?>) ((DefinitionListItem) list.getModel().getElementAt(i)).getObject();
                if ("reviewViews".equals(definition.get("def_id"))) {
                    list.setSelectedIndex(i);
                }
            }
        });
        assertTrue(start.isEnabled());

        // the process's initial data: a double-click edits the value of "decision"
        TablePanel initData = all(all(dialog, ProcessInitDataPanel.class).get(0), TablePanel.class).get(0);
        // The process has one data object, and column 4 of its row shows the value entered in its
        // dialog.
        assertEquals(1, initData.getTable().getRowCount());
        doubleClick(initData.getTable(), 0);
        Dialog valueDialog = shownDialog("DataObject");
        SwingUtilities.invokeAndWait(() -> editableField(valueDialog).setText("maybe"));
        click(button(valueDialog, "OK"));
        assertEquals("maybe", initData.getTable().getValueAt(0, 4));

        click(start);
        waitFor(() -> !dialog.isShowing());
        // The newly started instance is taken to be the one with the largest id.
        Long pid = (Long) engine.getProcessService().getProcessInstanceList().stream()
                .map(p -> (Long) p.get("id")).max(Long::compare).get();
        assertEquals("maybe", text(pid, "decision"));
        assertEquals("open.running", state(pid));
        // the instances view heard of it
        waitFor(() -> row(table(instancesView), pid) >= 0);
    }

    @Test
    public void workItemsAreFilteredAndTheirDialogSavesOrCompletes() throws Exception {
        Long pid = startOne(record);
        WorkListPanel workList = all(workListView.getContentPane(), WorkListPanel.class).get(0);
        JTable items = workList.getWorkListTable().getTable();
        // The work list must show the new item before the state filter is changed.
        waitFor(() -> row(workList.getWorkListTable(), pid) >= 0);
        JComboBox<?> state = all(workList.getStatePanel(), JComboBox.class).get(0);
        SwingUtilities.invokeAndWait(() -> state.setSelectedIndex(3)); // open.suspended
        assertTrue(row(workList.getWorkListTable(), pid) < 0);
        SwingUtilities.invokeAndWait(() -> state.setSelectedIndex(1)); // open.running
        int row = row(workList.getWorkListTable(), pid);
        assertTrue(row >= 0);

        // Save only stores the output
        doubleClick(items, items.convertRowIndexToView(row));
        Dialog dialog = shownDialog("Work Item");
        SwingUtilities.invokeAndWait(() -> editableField(dialog).setText("yes"));
        // The confirmation watcher is started before Save, so it is already polling when the
        // confirmation appears.
        answerOk();
        click(button(dialog, "Save"));
        waitFor(() -> !dialog.isShowing());
        // Save stores "yes" as the activity's "approveOk" output but leaves the item open.running.
        Map<String, Object> item = engine.getWorklistService().getWorkItem(pid).get(0);
        assertEquals("yes", engine.getActivityService().getActivityInstanceData((Long) item.get("activity_instance_id"), "approveOk", false));
        assertEquals("open.running", item.get("state"));

        // Complete shows the saved output, and moves the process on
        doubleClick(items, items.convertRowIndexToView(row(workList.getWorkListTable(), pid)));
        Dialog again = shownDialog("Work Item");
        // Reopening the item shows the saved output again.
        assertEquals("yes", editableField(again).getText());
        click(button(again, "Complete"));
        waitFor(() -> !again.isShowing());
        // Completing the item carries the output into the process data "decision", and the
        // instance ends closed.completed.
        assertEquals("yes", text(pid, "decision"));
        assertEquals("closed.completed", state(pid));
        waitFor(() -> row(workList.getWorkListTable(), pid) < 0);
    }

    @Test
    public void instanceActionsSuspendResumeTerminateAndDelete() throws Exception {
        // One instance stays running and a second is terminated at once; Refresh makes the view
        // load both.
        Long pid = startOne(record);
        Long closed = startOne(record);
        engine.getProcessService().terminateProcess(closed);
        trigger("Refresh");
        select(pid);
        // Resume is disabled for a running instance; Suspend suspends the instance and its work
        // item as well.
        assertFalse(action("Resume").isEnabled());
        trigger("Suspend");
        assertEquals("open.notRunning.suspended", state(pid));
        assertEquals("open.suspended", engine.getWorklistService().getWorkItem(pid).get(0).get("state"));
        select(pid);
        assertFalse(action("Suspend").isEnabled());
        trigger("Resume");
        assertEquals("open.running", state(pid));
        assertEquals("open.running", engine.getWorklistService().getWorkItem(pid).get(0).get("state"));

        select(pid);
        // Delete is disabled while the instance is still open; Terminate asks for confirmation,
        // which answerOk accepts.
        assertFalse(action("Delete").isEnabled());
        answerOk();
        trigger("Terminate");
        assertEquals("closed.terminated", state(pid));
        // The definition id is read before Delete, because the instance row goes with it and so
        // does that YAO_DEFINITION row.
        Long defId = defIdOf(pid);
        select(pid);
        answerOk();
        trigger("Delete");
        assertTrue(engine.getProcessService().getProcessInstance(pid).isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_DEFINITION WHERE ID = ?", defId));

        // each closed instance's definition goes, but not one that an open instance still uses
        Long closedToo = startOne(record);
        engine.getProcessService().terminateProcess(closedToo);
        Long open = startOne(record);
        // A copy of the record carries the open instance's definition id, so closedShared is
        // created on the same definition row and terminated without being started.
        Map<String, Object> shared = new HashMap<String, Object>(record);
        shared.put("id", defIdOf(open));
        Long closedShared = engine.getProcessService().createProcessInstances(shared, "admin",
                engine.getRepositoryService().getBPMNDefinition((byte[]) record.get("def_content"))).keySet().iterator().next();
        engine.getProcessService().terminateProcess(closedShared);
        // After Delete All Closed, the two definitions used only by closed instances count 0,
        // while the one still used by the open instance counts 1.
        Long[] defIds = { defIdOf(closed), defIdOf(closedToo), defIdOf(open) };
        answerOk();
        trigger("Delete All Closed");
        assertTrue(engine.getProcessService().getProcessInstance(closed).isEmpty());
        waitFor(() -> row(table(instancesView), closed) < 0);
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_DEFINITION WHERE ID = ?", defIds[0]));
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_DEFINITION WHERE ID = ?", defIds[1]));
        assertEquals(1, count("SELECT COUNT(*) FROM YAO_DEFINITION WHERE ID = ?", defIds[2]));
    }

    private static Long defIdOf(Long processInstanceId) {
        // Reads def_id from the instance's map, which identifies its row in YAO_DEFINITION.
        return (Long) engine.getProcessService().getProcessInstance(processInstanceId).get("def_id");
    }

    @Test
    public void instanceDiagramFollowsTheProcessAndShowsItsData() throws Exception {
        Long pid = startOne(record);
        waitFor(() -> row(table(instancesView), pid) >= 0);
        JTable instances = table(instancesView).getTable();
        // A double-click on the instance opens a file tab keyed by the instance's global_key used
        // as a file name.
        doubleClick(instances, instances.convertRowIndexToView(row(table(instancesView), pid)));
        String key = (String) engine.getProcessService().getProcessInstance(pid).get("global_key");
        waitFor(() -> ASAF.getFileTab(new File(key)) != null);
        ProcessInstanceFileTab tab = (ProcessInstanceFileTab) ASAF.getFileTab(new File(key));
        assertNotNull(tab.getTitleIcon());
        Graph graph = tab.getGraph();
        Object approve = graph.getModel().getCell("approve");
        // The active task's cell style holds fillColor=#FFFF00 while the process waits on it.
        assertTrue(graph.getModel().getStyle(approve).contains("fillColor=#FFFF00"));

        // selecting the activity lists its data; a double-click shows a value read-only
        SwingUtilities.invokeAndWait(() -> graph.setSelectionCell(approve));
        TablePanel data = all(all(dataView.getContentPane(), ProcessDataPanel.class).get(0), TablePanel.class).get(0);
        // Waits until the data view lists exactly one row whose column 1 is "ok".
        waitFor(() -> data.getTable().getRowCount() == 1 && "ok".equals(data.getTable().getValueAt(0, 1)));
        doubleClick(data.getTable(), 0);
        Dialog value = shownDialog("DataOutput");
        // Every text field of the value dialog is read-only here.
        for (JTextField field : all(value, JTextField.class)) {
            assertFalse(field.isEditable());
        }
        click(button(value, "Cancel"));

        // completing the task moves the diagram on
        Map<String, Object> item = engine.getWorklistService().getWorkItem(pid).get(0);
        complete(pid, item);
        // Once the task is completed, the diagram's refresh removes that fill from the cell's
        // style.
        waitFor(() -> !String.valueOf(graph.getModel().getStyle(approve)).contains("fillColor=#FFFF00"));
        SwingUtilities.invokeAndWait(() -> tab.closeTab());
    }

    // ------------------------------------------------------------ driving the Swing components

    static <T> List<T> all(Container container, Class<T> type) {
        // Depth-first search of the component tree in component order, the same walk as in the
        // editor tests.
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static JButton button(Container container, String text) {
        // Matches the button text only, not its tooltip; the first match wins.
        for (JButton button : all(container, JButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static JTextField editableField(Container container) {
        // Returns the first editable text field in the walk, which is the value field in the data
        // dialogs.
        for (JTextField field : all(container, JTextField.class)) {
            if (field.isEditable()) {
                return field;
            }
        }
        throw new AssertionError("no editable field");
    }

    static void click(JButton button) throws Exception {
        // doClick is posted rather than run with invokeAndWait; the empty invokeAndWait still
        // returns while a modal dialog that the click opened keeps handling events.
        SwingUtilities.invokeLater(button::doClick);
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /** Dialogs are modal: the double-click's listener runs later on the Swing thread. */
    static void doubleClick(JTable table, int row) throws Exception {
        // The row is selected first; the click is posted with invokeLater because its listener
        // opens a dialog that blocks.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
        // A click count of 2 at x 5, two pixels below the top of the row's cell in column 1, so it
        // lands on that row.
        SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, table.getCellRect(row, 1, true).y + 2, 2, false)));
    }

    static Dialog shownDialog(String title) throws Exception {
        // A one-element array, because the lambda cannot assign a local; if several dialogs match,
        // the last one found is returned.
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    shown[0] = (Dialog) w;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Presses OK on the next confirmation. */
    static void answerOk() {
        // A background thread polls up to 100 times at 100 ms for a showing JDialog that holds a
        // JOptionPane, clicks its first JButton on the Swing thread, then ends; it gives up
        // silently when nothing appears.
        new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
                        SwingUtilities.invokeLater(() -> all((JDialog) w, JButton.class).get(0).doClick());
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Each round first drains the event queue, then tests the condition; after 100 rounds of
        // 100 ms, about ten seconds, the test fails.
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> {
            });
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    static TablePanel table(AppView view) {
        // The view's first TablePanel holds its list.
        return all(view.getContentPane(), TablePanel.class).get(0);
    }

    /** The model row whose object (column 0) has the id, or -1. */
    static int row(TablePanel table, Long id) {
        // Returns a model index; callers convert it with convertRowIndexToView before selecting or
        // clicking, since sorting can reorder the view rows.
        for (int i = 0; i < table.getTable().getModel().getRowCount(); i++) {
            if (id.equals(((Map<?, ?>) table.getTable().getModel().getValueAt(i, 0)).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    static void select(Long pid) throws Exception {
        // Waits for the row to appear, then converts and selects it in one Swing task, so the
        // index cannot change in between.
        waitFor(() -> row(table(instancesView), pid) >= 0);
        JTable table = table(instancesView).getTable();
        SwingUtilities.invokeAndWait(() -> {
            int row = table.convertRowIndexToView(row(table(instancesView), pid));
            table.setRowSelectionInterval(row, row);
        });
    }

    /** Runs the view's action as its button does. */
    static void trigger(String text) throws Exception {
        // Calls the action with the view's dockable, as a press of its button does, then drains
        // the events the action posted.
        SwingUtilities.invokeAndWait(() -> action(text).action(instancesView.intern()));
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    static SimpleButtonAction action(String text) {
        // Searches only the dockable's local action offers, and only SimpleButtonAction entries,
        // for the given text.
        DockActionSource source = instancesView.intern().getLocalActionOffers();
        for (int i = 0; i < source.getDockActionCount(); i++) {
            if (source.getDockAction(i) instanceof SimpleButtonAction
                    && text.equals(((SimpleButtonAction) source.getDockAction(i)).getText())) {
                return (SimpleButtonAction) source.getDockAction(i);
            }
        }
        throw new AssertionError("no action " + text);
    }
}
