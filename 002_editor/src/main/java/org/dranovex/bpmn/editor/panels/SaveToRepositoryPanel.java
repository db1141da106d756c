/*
 * Shows the definitions' id and the revision the save will get, plus editable name, author and
 * comment fields, and on OK stores the diagram as a new repository row. The revision is fixed in
 * the constructor from getLastRevision, so the stored revision matches the one the page displays.
 * saveObjects encodes the selected tab's graph to XML and clears the head flag on every stored
 * revision of the same id. It then inserts the new revision with HEAD set to 1.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Document;

/**
 * Saves the selected tab's BPMN file into the repository (YAO_DEFINITIONS) as the next revision of
 * its definitions, which becomes the head: the engine's start dialog lists the head revisions.
 */
public class SaveToRepositoryPanel extends Panel {

    private static final long serialVersionUID = 1L;

    private final Definitions definitions;
    /**
     * One above the highest stored revision when the page opened. For example, stored revisions 1
     * to 3 give 4, and no rows give 1.
     */
    private final int revision;
    private final JTextField name;
    /**
     * Defaults to the operating system user name from the user.name property.
     */
    private final JTextField author = new JTextField(System.getProperty("user.name"), 30);
    private final JTextArea comment = new JTextArea(4, 30);

    public SaveToRepositoryPanel(PanelContainer panelContainer, Definitions definitions) {
        super(panelContainer, definitions);
        this.definitions = definitions;
        this.revision = getLastRevision() + 1;
        // Starts with the definitions' name, or with the id when the name is empty.
        name = new JTextField(definitions.getName().isEmpty() ? definitions.getId() : definitions.getName(), 30);
        JPanel labels = new JPanel(new GridLayout(0, 1, 0, 4));
        JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
        labels.add(new JLabel(ResourceMap.getString("id.Label.text") + " "));
        fields.add(new JLabel(definitions.getId()));
        labels.add(new JLabel(ResourceMap.getString("revision.Label.text") + " "));
        fields.add(new JLabel(String.valueOf(revision)));
        labels.add(new JLabel(ResourceMap.getString("name.Label.text") + " "));
        fields.add(name);
        labels.add(new JLabel(ResourceMap.getString("author.Label.text") + " "));
        fields.add(author);
        JPanel top = new JPanel(new BorderLayout());
        top.add(labels, BorderLayout.WEST);
        top.add(fields, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(comment);
        scrollPane.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("comment.Label.text")));
        add(scrollPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    /**
     * The highest revision stored for these definitions, 0 for none.
     */
    private int getLastRevision() {
        try (PreparedStatement ps = ASAF.getDBConnection()
                .prepareStatement("SELECT MAX(REVISION) FROM YAO_DEFINITIONS WHERE DEF_ID = ?")) {
            ps.setString(1, definitions.getId());
            try (ResultSet rs = ps.executeQuery()) {
                // MAX over no rows yields SQL NULL, which getInt reads as 0, so a first save gets
                // revision 1.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            // A query failure also counts as no revision, so the page then offers revision 1.
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void saveObjects() {
        BPMNFileTab tab = (BPMNFileTab) ASAF.getSelectedFileTab();
        // The stored content is what the codec writes from the graph of the tab selected at save
        // time, kept as the UTF-8 bytes of the XML text.
        Document doc = new BPMNCodec((BPMNGraph) tab.getGraphComponent().getGraph()).encode();
        byte[] content = XMLModelUtils.getXml(doc.getDocumentElement()).getBytes(StandardCharsets.UTF_8);
        Connection connection = ASAF.getDBConnection();
        try (PreparedStatement head = connection
                .prepareStatement("UPDATE YAO_DEFINITIONS SET HEAD = 0 WHERE DEF_ID = ?");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO YAO_DEFINITIONS (DEF_ID, "
                        + "DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION, HEAD) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)")) {
            head.setString(1, definitions.getId());
            // Every stored revision of this id loses its head flag first, so the row inserted next
            // with HEAD 1 is the one left marked.
            head.executeUpdate();
            insert.setString(1, definitions.getId());
            insert.setString(2, name.getText());
            insert.setInt(3, definitions.getProcesses().size());
            insert.setBytes(4, content);
            insert.setString(5, author.getText());
            insert.setString(6, comment.getText());
            // The create time is stored as text in year-month-day hour:minute:second form, in
            // local time.
            insert.setString(7, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            insert.setInt(8, revision);
            insert.executeUpdate();
        } catch (SQLException e) {
            // A failure of either statement is printed, and the dialog is given no error.
            e.printStackTrace();
        }
    }
}
