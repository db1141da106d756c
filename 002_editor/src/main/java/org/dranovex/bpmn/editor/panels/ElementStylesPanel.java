/*
 * Fills a table with one row per named style of the selected tab's graph stylesheet and one column
 * per key in KEYS, taking the values from the stylesheet passed to fill. At construction that is
 * the graph's own stylesheet. The Reset button passes the stylesheet of a new empty Graph, so the
 * rows get the defaults without touching the diagram. saveObjects writes the table back into the
 * graph's style maps and refreshes the graph.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxStylesheet;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.view.Graph;

/**
 * The styles of the BPMN element types (the named styles of the stylesheet) of the selected tab's
 * diagram: fill, stroke and font colour and font size; an empty value is the default one. The
 * dialog's option button (Reset) puts the defaults back into the table.
 */
public class ElementStylesPanel extends Panel {

    private static final long serialVersionUID = 1L;

    /**
     * The column order follows this array: columns 1 to 3 are colours and column 4 is the font
     * size.
     */
    private static final String[] KEYS = { mxConstants.STYLE_FILLCOLOR, mxConstants.STYLE_STROKECOLOR,
            mxConstants.STYLE_FONTCOLOR, mxConstants.STYLE_FONTSIZE };

    /**
     * Taken once when the panel is built, so a later tab change does not move the panel to another
     * diagram.
     */
    private final Graph graph = ((BPMNFileTab) ASAF.getSelectedFileTab()).getGraphComponent().getGraph();
    private final DefaultTableModel model = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            // Column 0 holds the style name, which is the lookup key when saving, so it stays
            // fixed.
            return column > 0;
        }
    };
    private final JTable table = new JTable(model);

    public ElementStylesPanel(PanelContainer panelContainer) {
        super(panelContainer, null);
        model.addColumn(ResourceMap.getString("elementType.Column.title"));
        for (String key : KEYS) {
            model.addColumn(ResourceMap.getString(key + ".Column.title"));
        }
        fill(graph.getStylesheet());
        // Ends a cell edit when focus leaves the table, so a value typed just before pressing OK
        // is kept.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // a colour cell shows its colour
                Color color = null;
                try {
                    // Only columns 1 to KEYS.length - 1, the colour columns, are decoded. A value
                    // such as #FF0000 paints the cell red, while an empty or unparsable one leaves
                    // the table's background.
                    color = column > 0 && column < KEYS.length ? Color.decode(String.valueOf(value)) : null;
                } catch (NumberFormatException e) {
                }
                // A selected cell keeps the selection colour, so the selection stays visible.
                if (!isSelected) {
                    c.setBackground(color != null ? color : table.getBackground());
                }
                return c;
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(520, 300));
        add(scrollPane);
        getDialog().getOptionButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing()) {
                    // An open edit is dropped before the reset; otherwise the editor could write
                    // its old text over a default.
                    table.getCellEditor().cancelCellEditing();
                }
                fill(new Graph(new GraphModel(null)).getStylesheet());
            }
        });
    }

    /**
     * One row per element type of the diagram, with its values in the stylesheet.
     */
    private void fill(mxStylesheet stylesheet) {
        model.setRowCount(0);
        // Row names always come from the graph's stylesheet, in sorted order, even when the values
        // come from another stylesheet. A style missing from that source stylesheet gives empty
        // cells.
        for (String name : new TreeSet<String>(graph.getStylesheet().getStyles().keySet())) {
            // The default vertex and edge styles are not element types, so they get no row.
            if (name.equals("defaultVertex") || name.equals("defaultEdge")) {
                continue;
            }
            Map<String, Object> style = stylesheet.getStyles().get(name);
            Object[] row = new Object[KEYS.length + 1];
            row[0] = name;
            for (int i = 0; i < KEYS.length; i++) {
                Object value = style == null ? null : style.get(KEYS[i]);
                row[i + 1] = value == null ? "" : value.toString();
            }
            model.addRow(row);
        }
    }

    @Override
    public void saveObjects() {
        if (table.isEditing()) {
            // Commits an edit that is still open, so the typed value is part of what gets saved.
            table.getCellEditor().stopCellEditing();
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            Map<String, Object> style = graph.getStylesheet().getStyles().get(model.getValueAt(row, 0));
            for (int i = 0; i < KEYS.length; i++) {
                String value = String.valueOf(model.getValueAt(row, i + 1)).trim();
                if (value.isEmpty()) {
                    // An empty cell removes the key rather than storing an empty string.
                    style.remove(KEYS[i]);
                } else {
                    style.put(KEYS[i], value);
                }
            }
        }
        // Redraws with the changed styles, which were edited in place in the stylesheet's maps.
        graph.refresh();
    }
}
