/*
 * Drives each editor dialog end to end inside a real App window. start() builds the App through
 * its private init and starts the editor Activator with a proxy BundleContext that answers every
 * call with null. It then adds the palette view, shows the window and opens a copied dialogs.bpmn,
 * so all tests share one app and one open BPMNFileTab. A test opens a dialog by posting an action
 * or a cell edit to the Swing thread and polling the window list for the dialog's title. It then
 * edits fields through invokeAndWait and checks settings, the graph stylesheet, database rows, the
 * artifacts directory or the BPMN model.
 */
package org.dranovex.bpmn.editor.panels;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import com.mxgraph.util.mxConstants;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.core.App;
import org.dranovex.bpmn.editor.Activator;
import org.dranovex.bpmn.editor.actions.DiagramSettingsAction;
import org.dranovex.bpmn.editor.actions.ElementStylesAction;
import org.dranovex.bpmn.editor.actions.RemoveArtifactsAction;
import org.dranovex.bpmn.editor.actions.RenameCategoryAction;
import org.dranovex.bpmn.editor.actions.SaveToRepositoryAction;
import org.dranovex.bpmn.editor.actions.TaskPerformersAction;
import org.dranovex.bpmn.editor.panels.ls.XMLLanguageSupport;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.editor.views.PaletteView;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.dranovex.model.util.XMLModelUtils;

/**
 * The editor's dialogs, opened as the program opens them (the actions, a double click on a
 * diagram element) in the editor started as the program starts it.
 */
public class DialogsTest {

    /**
     * Created once for the class; db() and the selected file tab are read from it by every test.
     */
    private static App app;
    /**
     * Static and final so that stop() stops the same Activator instance that start() started.
     */
    private static final Activator activator = new Activator();
    /**
     * The same proxy context is handed to start and to both stop calls.
     */
    private static BundleContext context;
    /**
     * The tab that shows dialogs.bpmn; the element tests read its model and graph and check its
     * modified flag.
     */
    private static BPMNFileTab tab;

    @BeforeClass
    public static void start() throws Exception {
        app = new App();
        // init is not public, so it is made accessible and called reflectively before anything
        // else uses the app.
        Method init = App.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(app);
        // The proxy answers every BundleContext call with null, which is enough for the activator
        // to start outside a framework.
        context = (BundleContext) Proxy.newProxyInstance(DialogsTest.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, m, args) -> null);
        activator.start(context);
        // addView is not public either; the palette view is added because the category test reads
        // it back as the "palette" dockable.
        Method addView = App.class.getDeclaredMethod("addView", AppView.class);
        addView.setAccessible(true);
        addView.invoke(app, new PaletteView());
        app.show();
        // Tests edit copies under target/dialogs rather than the resources themselves;
        // REPLACE_EXISTING lets a rerun overwrite the copies left by an earlier run, and the DMN
        // and XSD files sit beside the diagram.
        File dir = new File("target/dialogs");
        dir.mkdirs();
        for (String name : new String[] { "dialogs.bpmn", "rules.dmn", "order.xsd" }) {
            Files.copy(new File("src/test/resources/dialogs", name).toPath(), new File(dir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // FileActions is not accessible from here, so it is loaded by name and its static open is
        // invoked with a null target.
        Method open = Class.forName("org.dranovex.asaf.FileActions").getDeclaredMethod("open", File.class);
        open.setAccessible(true);
        open.invoke(null, new File(dir, "dialogs.bpmn"));
        // The empty invokeAndWait returns only after the events queued before it have run, so
        // whatever open posted is done before the selected tab is read.
        SwingUtilities.invokeAndWait(() -> {
        });
        tab = (BPMNFileTab) app.getSelectedFileTab();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The activator is stopped before the app, both with the proxy context.
        activator.stop(context);
        app.stop(context);
    }

    /** Runs the step on the Swing thread and returns the dialog it opens. */
    private static JDialog open(Runnable step, String title) throws Exception {
        // invokeLater returns at once, so a step that blocks the Swing thread in a modal dialog
        // does not block the test thread, which then polls.
        SwingUtilities.invokeLater(step);
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, for a showing JDialog whose
        // title equals the given one exactly; on timeout it fails with an AssertionError naming
        // the title.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Depth-first walk of the whole component tree, nested containers included; results come in
     * component order, so get(0) in the tests means the first match in that walk.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                list.add(type.cast(c));
            }
            if (c instanceof Container) {
                list.addAll(find((Container) c, type));
            }
        }
        return list;
    }

    /**
     * Matches either the button text or its tooltip, so icon-only buttons can be found too; the
     * first match wins, and a missing button fails the test.
     */
    private static AbstractButton button(Container container, String text) {
        for (AbstractButton b : find(container, AbstractButton.class)) {
            if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * True only for a label whose text equals the message exactly; partial text does not match.
     */
    private static boolean says(Container container, String text) {
        for (JLabel label : find(container, JLabel.class)) {
            if (text.equals(label.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until the step has run on the Swing thread, so the assertions that follow see its
     * effects.
     */
    private static void edt(Runnable step) throws Exception {
        SwingUtilities.invokeAndWait(step);
    }

    private static void click(AbstractButton button) throws Exception {
        // Because this waits for doClick to return, clicks that open a dialog go through open
        // instead.
        edt(() -> button.doClick());
    }

    private static Connection db() {
        return app.getDBConnection();
    }

    /**
     * Joins the first two columns of each row with a comma, for example "ann,Ann"; SELECT * relies
     * on the table's column order.
     */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Statement s = db().createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "," + rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void diagramSettingsAreEditedAndATitleSizeThatIsNoNumberIsRefused() throws Exception {
        JDialog dialog = open(() -> new DiagramSettingsAction().processAction(null), "Diagram Settings");
        // The first text field in the walk is taken to be the title size.
        JTextField size = find(dialog, JTextField.class).get(0);
        AbstractButton ok = button(dialog, "OK");
        // A non-number such as "big" must disable OK and show the message; "30" must enable it
        // again.
        edt(() -> size.setText("big"));
        assertFalse(ok.isEnabled());
        assertTrue(says(dialog, "The title size must be a whole number."));
        edt(() -> size.setText("30"));
        assertTrue(ok.isEnabled());
        // Every check box is ticked, so each of the four boolean settings checked below is
        // expected to be "1".
        for (JCheckBox box : find(dialog, JCheckBox.class)) {
            edt(() -> box.setSelected(true));
        }
        click(ok);
        assertFalse(dialog.isShowing());
        for (String key : new String[] { "exportImageResolution", "exportSubProcessImage", "snapToGrid", "showWarning" }) {
            assertEquals("1", Constants.SETTINGS.getProperty(key));
        }
        assertEquals("30", Constants.SETTINGS.getProperty("style_swimlane_title_size"));
        // Besides the saved setting, the new size is also written into mxConstants' static default
        // start size.
        assertEquals(30, mxConstants.DEFAULT_STARTSIZE);
    }

    @Test
    public void elementStylesEditTheSelectedDiagramAndResetRestoresTheDefaults() throws Exception {
        // The action is checked for being enabled while the diagram tab is selected, before its
        // dialog is opened.
        assertTrue(new ElementStylesAction().isEnabled());
        Graph graph = tab.getGraphComponent().getGraph();
        JDialog dialog = open(() -> new ElementStylesAction().processAction(null), "Element Styles");
        TableModel model = find(dialog, JTable.class).get(0).getModel();
        // Scans the style table for the row named "task"; there is no bound, so a table without
        // that row ends in an exception from getValueAt.
        int task = 0;
        while (!"task".equals(model.getValueAt(task, 0))) {
            task++;
        }
        // Copied into a final local so the lambdas below can capture it.
        final int row = task;
        // Column 1 holds the fill colour and column 4 the font size, as the two stylesheet
        // assertions after OK show.
        edt(() -> model.setValueAt("#FF0000", row, 1));
        edt(() -> model.setValueAt("14", row, 4));
        click(button(dialog, "OK"));
        assertEquals("#FF0000", graph.getStylesheet().getStyles().get("task").get(mxConstants.STYLE_FILLCOLOR));
        assertEquals("14", graph.getStylesheet().getStyles().get("task").get(mxConstants.STYLE_FONTSIZE));

        dialog = open(() -> new ElementStylesAction().processAction(null), "Element Styles");
        // Reset, then OK, must leave the "task" style equal to the one in a new Graph built on an
        // empty model.
        click(button(dialog, "Reset"));
        click(button(dialog, "OK"));
        assertEquals(new Graph(new GraphModel(null)).getStylesheet().getStyles().get("task"),
                graph.getStylesheet().getStyles().get("task"));
    }

    @Test
    public void taskPerformersAreListedAddedEditedAndRemoved() throws Exception {
        // The user table is emptied and given one row, so row 0 of the dialog is "ann".
        try (Statement s = db().createStatement()) {
            s.execute("DELETE FROM YAO_USER");
            s.execute("INSERT INTO YAO_USER VALUES ('ann', 'Ann')");
        }
        JDialog dialog = open(() -> new TaskPerformersAction().processAction(null), "Task Performers");
        JTable table = find(dialog, JTable.class).get(0);
        assertEquals("ann", table.getValueAt(0, 0));
        // Codes of existing users cannot be edited in the table.
        assertFalse(table.isCellEditable(0, 0));
        click(button(dialog, "Add"));
        // A new row with a code that already exists must disable OK.
        edt(() -> table.setValueAt("ann", 1, 0));
        assertFalse(button(dialog, "OK").isEnabled());
        edt(() -> table.setValueAt("bob", 1, 0));
        edt(() -> table.setValueAt("Bob", 1, 1));
        // Renaming row 0 to "Anna" is saved along with the new user, giving "[ann,Anna, bob,Bob]"
        // ordered by USER_CODE.
        edt(() -> table.setValueAt("Anna", 0, 1));
        click(button(dialog, "OK"));
        assertEquals("[ann,Anna, bob,Bob]", rows("SELECT * FROM YAO_USER ORDER BY USER_CODE").toString());

        dialog = open(() -> new TaskPerformersAction().processAction(null), "Task Performers");
        JTable again = find(dialog, JTable.class).get(0);
        // Selects "ann" so that Remove deletes it, leaving only bob.
        edt(() -> again.setRowSelectionInterval(0, 0));
        click(button(dialog, "Remove"));
        click(button(dialog, "OK"));
        assertEquals("[bob,Bob]", rows("SELECT * FROM YAO_USER").toString());

        // without a connection the page says so
        dialog = open(() -> BPMNEditorDialog.getInstance().show(false, null, "taskPerformers"), "Task Performers");
        assertTrue(says(dialog, "Please connect to the repository first."));
        assertFalse(button(dialog, "OK").isEnabled());
        click(button(dialog, "Cancel"));
    }

    @Test
    public void categoriesAreRenamedAndRemovedWithTheirArtifacts() throws Exception {
        // The palette view is looked up as the dockable the app registered under "palette".
        PaletteView view = (PaletteView) app.getDockController().getSingleDockable("palette");
        // Category "a" gets one image and "b" stays empty; reload makes the palette list both.
        File a = new File(Constants.DRANOVEX_ARTIFACTS_DIR, "a");
        File b = new File(Constants.DRANOVEX_ARTIFACTS_DIR, "b");
        a.mkdirs();
        b.mkdirs();
        ImageIO.write(new java.awt.image.BufferedImage(16, 16, 2), "png", new File(a, "box.png"));
        edt(() -> view.getArtifactsPalette().reload());
        // Both category actions must be enabled once custom categories exist.
        assertTrue(new RenameCategoryAction().isEnabled() && new RemoveArtifactsAction().isEnabled());

        JDialog dialog = open(() -> new RenameCategoryAction().processAction(null), "Rename Category");
        JList<?> list = find(dialog, JList.class).get(0);
        edt(() -> list.setSelectedIndex(0));
        // Renaming to "b", a name already in use, must disable OK.
        edt(() -> find(dialog, JTextField.class).get(0).setText("b"));
        assertFalse(button(dialog, "OK").isEnabled());
        edt(() -> find(dialog, JTextField.class).get(0).setText("c"));
        click(button(dialog, "OK"));
        // The rename moves the directory, so box.png is now under "c" and "a" is gone.
        assertTrue(new File(Constants.DRANOVEX_ARTIFACTS_DIR, "c/box.png").exists() && !a.exists());
        List<String> shown = new ArrayList<String>();
        // Each palette category shows its name as a titled border; the order must be b, then c.
        for (Component category : view.getArtifactsPalette().getComponents()) {
            shown.add(((TitledBorder) ((JComponent) category).getBorder()).getTitle());
        }
        assertEquals("[b, c]", shown.toString());

        JDialog remove = open(() -> new RemoveArtifactsAction().processAction(null), "Remove Artifacts");
        JList<?> all = find(remove, JList.class).get(0);
        // Selecting both categories and pressing OK removes every custom category, after which
        // both actions are disabled.
        edt(() -> all.setSelectionInterval(0, 1));
        click(button(remove, "OK"));
        assertTrue(view.getArtifactsPalette().isNoCustomCategory());
        assertFalse(new RenameCategoryAction().isEnabled() || new RemoveArtifactsAction().isEnabled());
    }

    @Test
    public void saveToRepositoryStoresTheNextRevisionAsTheHead() throws Exception {
        // The definitions table is emptied so that revisions start again at 1.
        try (Statement s = db().createStatement()) {
            s.execute("DELETE FROM YAO_DEFINITIONS");
        }
        // Two saves: after the second, revision 1 has HEAD 0 and revision 2 has HEAD 1, which
        // rows() renders as "[1,0, 2,1]".
        for (int i = 0; i < 2; i++) {
            JDialog dialog = open(() -> new SaveToRepositoryAction().processAction(null), "Save to Repository");
            click(button(dialog, "Save"));
        }
        assertEquals("[1,0, 2,1]", rows("SELECT REVISION, HEAD FROM YAO_DEFINITIONS WHERE DEF_ID = 'dialogs' "
                + "AND DEF_NAME = 'Discounts' AND NO_OF_PROCESSES = 1 ORDER BY REVISION").toString());
        // The head row's stored bytes must decode into a model that still holds process "proc".
        try (Statement s = db().createStatement();
                ResultSet rs = s.executeQuery("SELECT DEF_CONTENT FROM YAO_DEFINITIONS WHERE HEAD = 1")) {
            rs.next();
            assertNotNull(new BPMNModelCodec().decode(rs.getBytes(1)).getProcess("proc"));
        }

        // refused without a database
        app.setSetting("db.url", "jdbc:h2:tcp://localhost:1/none");
        // Closing the connection makes the action try to connect again with the changed URL.
        app.closeDBConnection();
        try {
            // The action must show a dialog titled "Repository Not Connected", whose first button
            // closes it.
            JDialog refused = open(() -> new SaveToRepositoryAction().processAction(null), "Repository Not Connected");
            click(find(refused, AbstractButton.class).get(0));
        } finally {
            // Runs even if that dialog never appears, so the db.url setting points at the database
            // under the user's home directory again afterwards.
            app.setSetting("db.url", "jdbc:h2:" + new File(System.getProperty("user.home"), ".asaf/db/asaf").getAbsolutePath());
        }
    }

    @Test
    public void aBusinessRuleTaskChoosesAmongTheImportedDecisions() throws Exception {
        // The model element and the graph cell share the id "rate".
        BaseElement task = (BaseElement) tab.getBpmnModel().getElement("rate");
        Object cell = tab.getGraphComponent().getGraph().getModel().getCell("rate");
        // Editing the cell opens the element's dialog; it goes through open because the edit is
        // started on the Swing thread.
        JDialog dialog = open(() -> tab.getGraphComponent().startEditingAtCell(cell, null), "Business Rule Task");
        JTextField id = find(dialog, JTextField.class).get(0);
        assertEquals("rate", id.getText());
        assertFalse(id.isEditable());
        JComboBox<?> combo = find(dialog, JComboBox.class).get(0);
        // Three decisions are offered, and the one the task already names is preselected as
        // "rules:discount=Discount".
        assertEquals(3, combo.getItemCount());
        assertEquals("rules:discount=Discount", combo.getSelectedItem().toString());

        // The preview button opens another dialog, so it is clicked through open.
        JDialog preview = open(() -> button(dialog, "Preview the decision").doClick(), "Decision");
        JTable table = find(preview, JTable.class).get(0);
        // Column names "Amount" and "rate" and first-row cells "> 100" and "5", joined by spaces,
        // give "Amount rate > 100 5".
        assertEquals("Amount rate > 100 5", table.getColumnName(0) + " " + table.getColumnName(1) + " "
                + table.getValueAt(0, 0) + " " + table.getValueAt(0, 1));
        assertEquals(2, table.getRowCount());
        File image = new File("target/dialogs/discount.png");
        ((DecisionPreviewPanel) find(preview, DecisionPreviewPanel.class).get(0)).saveImage(image);
        assertNotNull(ImageIO.read(image));
        click(button(preview, "Cancel"));

        // Index 2 is the shipping decision; the task's implementation then holds only
        // "rules:shipping", without the "=name" part.
        edt(() -> combo.setSelectedIndex(2));
        click(button(dialog, "OK"));
        assertEquals("rules:shipping", task.attr("implementation"));
        assertTrue(tab.isModified());
    }

    @Test
    public void assignmentsOfADataAssociationAreCompletedValidatedAndSaved() throws Exception {
        DataAssociation association = (DataAssociation) tab.getBpmnModel().getElement("dia1");
        Object cell = tab.getGraphComponent().getGraph().getModel().getCell("dia1");
        JDialog dialog = open(() -> tab.getGraphComponent().startEditingAtCell(cell, null), "Data Input Association");
        // The first combo box shows the source data "order" and the second the target "request".
        List<JComboBox> refs = find(dialog, JComboBox.class);
        assertEquals("order", refs.get(0).getSelectedItem().toString());
        assertEquals("request", refs.get(1).getSelectedItem().toString());

        // Add opens an Assignment dialog whose from and to texts start as the two data names.
        JDialog assignment = open(() -> button(dialog, "Add").doClick(), "Assignment");
        List<RSyntaxTextArea> texts = find(assignment, RSyntaxTextArea.class);
        assertEquals("order", texts.get(0).getText());
        assertEquals("request", texts.get(1).getText());
        AbstractButton ok = button(assignment, "OK");
        assertTrue(ok.isEnabled());
        // The support registered for "text/javascript" is the editor's XMLLanguageSupport; its
        // completions for the typed "or" must list "order" first.
        XMLLanguageSupport support = (XMLLanguageSupport) LanguageSupportFactory.get().getSupportFor("text/javascript");
        edt(() -> texts.get(0).setText("or"));
        List<Completion> names = support.getProvider().getCompletions(texts.get(0));
        assertEquals("order", names.get(0).getReplacementText());
        assertFalse(ok.isEnabled());
        assertTrue(says(assignment, "or is not a data element here."));
        // A known data element with an unknown property, such as request.get("total"), is refused
        // too; request.get("amount") is accepted.
        edt(() -> texts.get(0).setText("order.get(\"amount\")"));
        edt(() -> texts.get(1).setText("request.get(\"total\")"));
        assertFalse(ok.isEnabled());
        assertTrue(says(assignment, "request.get(\"total\") is not a data element here."));
        edt(() -> texts.get(1).setText("request.get(\"amount\")"));
        assertTrue(ok.isEnabled());
        click(ok);
        click(button(dialog, "OK"));

        assertEquals(1, association.getAssignmentList().size());
        assertTrue(tab.isModified());
        // The graph is encoded back to BPMN XML, which must hold the new from and to pair.
        String xml = XMLModelUtils.getXml(new BPMNCodec((BPMNGraph) tab.getGraphComponent().getGraph()).encode());
        assertTrue(xml, xml.contains("<from>order.get(\"amount\")</from><to>request.get(\"amount\")</to>"));
    }
}
