// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls.
package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A sheet of properties: the table of names and values. A value edited in the table is set on its property, and the sheet's change listeners hear of
 * it with that property as the event's source.
 */
public class PropertySheetPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final PropertySheetTable table = new PropertySheetTable();
    private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
    private Property[] properties = new Property[0];
    private boolean categories;

    private final PropertyChangeListener forward = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            for (PropertyChangeListener listener : new ArrayList<PropertyChangeListener>(listeners)) {
                listener.propertyChange(event);
            }
        }
    };

    public PropertySheetPanel() {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public PropertySheetTable getTable() {
        return table;
    }

    /** PropertySheet.VIEW_AS_CATEGORIES groups the properties by category; any other mode lists them. */
    public void setMode(int mode) {
        categories = mode == PropertySheet.VIEW_AS_CATEGORIES;
        table.setProperties(properties, categories);
    }

    /** The stand-in has no tool bar, so there is nothing to show or hide. */
    public void setToolBarVisible(boolean visible) {
    }

    /** The stand-in shows no description (its only caller hides it). */
    public void setDescriptionVisible(boolean visible) {
    }

    public void addPropertySheetChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void setProperties(Property[] properties) {
        this.properties = properties.clone();
        for (Property property : properties) {
            listen(property);
        }
        table.setProperties(this.properties, categories);
    }

    private void listen(Property property) {
        property.addPropertyChangeListener(forward);
        for (Property sub : property.getSubProperties()) {
            listen(sub);
        }
    }

    public Property[] getProperties() {
        return properties.clone();
    }
}
