/*
 * Loads every YAO_USER row into a two-column table at construction and remembers the loaded codes
 * in storedCodes. The table model consults that list, so a loaded code cannot be edited.
 * validateInput runs on each model change and demands a non-empty code that is not used twice.
 * saveObjects compares the rows with storedCodes to decide which to update, insert or delete. With
 * a null connection the constructor stops early with the buttons disabled and the error flag set.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;

/**
 * The task performers of the repository database (YAO_USER: code and name; the engine shows the
 * name as a work item's owner). OK writes the added, edited and removed rows. Without a connection
 * the page says so and saves nothing.
 */
public class TaskPerformersPanel extends Panel {

    private static final long serialVersionUID = 1L;

    private final Connection connection;
    /**
     * The codes as loaded. The list is not changed afterwards, so saving compares against the
     * state the page opened with.
     */
    private final List<String> storedCodes = new ArrayList<String>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {
            ResourceMap.getString("userCode.Column.title"), ResourceMap.getString("userName.Column.title") }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            // a stored performer keeps its code
            return column == 1 || !storedCodes.contains(getValueAt(row, 0));
        }
    };
    private final JTable table = new JTable(model);

    public TaskPerformersPanel(PanelContainer panelContainer, Connection connection) {
        super(panelContainer, connection);
        this.connection = connection;
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        add(scrollPane, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton add = new JButton(ResourceMap.getString("add.Button.text"));
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.addRow(new Object[] { "", "" });
                // typing goes into the new row's code
                table.changeSelection(model.getRowCount() - 1, 0, false, false);
                table.requestFocusInWindow();
            }
        });
        JButton remove = new JButton(ResourceMap.getString("remove.Button.text"));
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing()) {
                    // Cancels an open edit first, so the editor does not outlive the row it was
                    // editing.
                    table.getCellEditor().cancelCellEditing();
                }
                if (table.getSelectedRow() >= 0) {
                    model.removeRow(table.getSelectedRow());
                }
            }
        });
        buttons.add(add);
        buttons.add(remove);
        add(buttons, BorderLayout.SOUTH);
        // Returning here skips the load and the listener, and the validation error set just before
        // stays on.
        if (connection == null) {
            getPanelContainer().setErrorMessage(ResourceMap.getString("connectRepoFirst.text"));
            getDialog().setHasValidationError(true);
            add.setEnabled(false);
            remove.setEnabled(false);
            return;
        }
        try (PreparedStatement ps = connection
                .prepareStatement("SELECT USER_CODE, USER_NAME FROM YAO_USER ORDER BY USER_CODE");
                ResultSet rs = ps.executeQuery()) {
            // Rows arrive sorted by code. Each code also goes into storedCodes, which makes its
            // cell read-only.
            while (rs.next()) {
                storedCodes.add(rs.getString(1));
                model.addRow(new Object[] { rs.getString(1), rs.getString(2) });
            }
        } catch (SQLException e) {
            // A load failure shows the database's message, and the rows read so far stay in the
            // table.
            getPanelContainer().setErrorMessage(e.getMessage());
        }
        // Added after the load, so loading rows does not run validateInput; the first check comes
        // with the first change.
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                validateInput();
            }
        });
    }

    /**
     * Each performer needs a code of its own.
     */
    private void validateInput() {
        Set<String> codes = new HashSet<String>();
        for (int row = 0; row < model.getRowCount(); row++) {
            String code = String.valueOf(model.getValueAt(row, 0)).trim();
            // HashSet.add returns false for a code already seen, so rows A, B, A fail at the
            // third. An empty or blank code fails at once.
            if (code.isEmpty() || !codes.add(code)) {
                getPanelContainer().setErrorMessage(ResourceMap.getString("userCodeNotUnique.text"));
                getDialog().setHasValidationError(true);
                return;
            }
        }
        getPanelContainer().clearMessage();
        getDialog().setHasValidationError(false);
    }

    @Override
    public void saveObjects() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM YAO_USER WHERE USER_CODE = ?");
                PreparedStatement update = connection
                        .prepareStatement("UPDATE YAO_USER SET USER_NAME = ? WHERE USER_CODE = ?");
                PreparedStatement insert = connection
                        .prepareStatement("INSERT INTO YAO_USER (USER_CODE, USER_NAME) VALUES (?, ?)")) {
            // Starts as every loaded code. Each code found in the table is taken out, so what
            // remains are the codes removed from the table.
            List<String> removed = new ArrayList<String>(storedCodes);
            for (int row = 0; row < model.getRowCount(); row++) {
                String code = String.valueOf(model.getValueAt(row, 0)).trim();
                String name = String.valueOf(model.getValueAt(row, 1));
                // A loaded code means an update of its name; any other code means an insert.
                PreparedStatement ps = removed.remove(code) ? update : insert;
                // The two statements order their parameters differently: update takes the name
                // first and the code second, while insert takes the code first.
                ps.setString(ps == update ? 2 : 1, code);
                ps.setString(ps == update ? 1 : 2, name);
                ps.executeUpdate();
            }
            // Codes removed from the table are deleted last.
            for (String code : removed) {
                delete.setString(1, code);
                delete.executeUpdate();
            }
        } catch (SQLException e) {
            // A failure is printed and ends the loop, so the rows after it are not written.
            e.printStackTrace();
        }
    }
}
