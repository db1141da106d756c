// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls and the sheet itself needs.
package com.l2fprod.common.propertysheet;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The rows of a sheet: each property with its sub-properties indented beneath it, and its value beside it,
 * editable where the property has a type. In the categories view each category heads its properties.
 */
public class PropertySheetTable extends JTable {

    private static final long serialVersionUID = 1L;

    /** A category (String) or a Property, and its depth. */
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private boolean categories;
    private boolean wantsExtraIndent;

    PropertySheetTable() {
        setModel(new AbstractTableModel() {
            private static final long serialVersionUID = 1L;

            public int getRowCount() {
                return rows.size();
            }

            public int getColumnCount() {
                return 2;
            }

            public String getColumnName(int column) {
                return column == 0 ? "Name" : "Value";
            }

            public Object getValueAt(int row, int column) {
                Property property = getPropertyAt(row);
                if (property == null) {
                    return column == 0 ? rows.get(row)[0] : null;
                }
                return column == 0 ? property.getDisplayName() : property.getValue();
            }

            public boolean isCellEditable(int row, int column) {
                Property property = getPropertyAt(row);
                return column == 1 && property != null && property.getType() != null;
            }

            public void setValueAt(Object value, int row, int column) {
                getPropertyAt(row).setValue(value);
            }
        });
        // an edit in progress is kept when the focus moves on, e.g. to the dialog's buttons
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /** Indents the properties under a category one more step. */
    public void setWantsExtraIndent(boolean wantsExtraIndent) {
        this.wantsExtraIndent = wantsExtraIndent;
        repaint();
    }

    /** The property of the row, or null for a category row or no row. */
    Property getPropertyAt(int row) {
        return row < 0 || row >= rows.size() || !(rows.get(row)[0] instanceof Property) ? null : (Property) rows.get(row)[0];
    }

    void setProperties(Property[] properties, boolean categories) {
        this.categories = categories;
        rows.clear();
        if (categories) {
            Map<String, List<Property>> byCategory = new LinkedHashMap<String, List<Property>>();
            for (Property property : properties) {
                String category = property.getCategory() == null ? "" : property.getCategory();
                if (!byCategory.containsKey(category)) {
                    byCategory.put(category, new ArrayList<Property>());
                }
                byCategory.get(category).add(property);
            }
            for (Map.Entry<String, List<Property>> entry : byCategory.entrySet()) {
                rows.add(new Object[] { entry.getKey(), 0 });
                for (Property property : entry.getValue()) {
                    addRows(property, 0);
                }
            }
        } else {
            for (Property property : properties) {
                addRows(property, 0);
            }
        }
        ((AbstractTableModel) getModel()).fireTableDataChanged();
    }

    private void addRows(Property property, int depth) {
        rows.add(new Object[] { property, depth });
        for (Property sub : property.getSubProperties()) {
            addRows(sub, depth + 1);
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (column == 0 && component instanceof JComponent) {
            boolean property = getPropertyAt(row) != null;
            int depth = (Integer) rows.get(row)[1] + (property && categories && wantsExtraIndent ? 1 : 0);
            ((JComponent) component).setBorder(BorderFactory.createEmptyBorder(0, 4 + 12 * depth, 0, 0));
            component.setFont(getFont().deriveFont(property ? Font.PLAIN : Font.BOLD));
        }
        return component;
    }
}
