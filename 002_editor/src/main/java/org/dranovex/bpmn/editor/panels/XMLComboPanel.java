package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A labelled choice of the value of an element (an attribute or a reference). A choice is a map
 * entry (its key is the value, its value the text shown), a BPMN element (its id is the value) or
 * any other object (its text is the value). The choice holding the element's value is selected.
 */
public class XMLComboPanel extends XMLPanel {

    private static final long serialVersionUID = 1L;

    private final JComboBox<Object> combo = new JComboBox<Object>();

    /**
     * @param emptyItem whether an empty choice comes first
     * @param editable whether a value can be typed in
     * @param label whether the label "<name>.Label.text" is shown
     */
    public XMLComboPanel(PanelContainer panelContainer, XMLElement owner, String name, List<?> choices,
            boolean emptyItem, boolean editable, boolean label) {
        super(panelContainer, owner);
        if (emptyItem) {
            combo.addItem("");
        }
        for (Object choice : choices) {
            combo.addItem(choice);
            if (valueOf(choice).equals(owner.toValue())) {
                combo.setSelectedItem(choice);
            }
        }
        combo.setEditable(editable);
        combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof Map.Entry ? ((Map.Entry<?, ?>) value).getValue() : value;
                // the empty choice keeps the height of a line
                text = "".equals(text) ? " " : text;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        if (label) {
            add(new JLabel(ResourceMap.getString(name + ".Label.text") + " "), BorderLayout.WEST);
        }
        add(combo, BorderLayout.CENTER);
    }

    private static String valueOf(Object choice) {
        if (choice instanceof Map.Entry) {
            return String.valueOf(((Map.Entry<?, ?>) choice).getKey());
        }
        return choice instanceof BaseElement ? ((BaseElement) choice).getId() : String.valueOf(choice);
    }

    /**
     * The value the selected choice stands for, "" when none is selected.
     */
    public String getSavedItemValue() {
        Object selected = combo.getSelectedItem();
        return selected == null ? "" : valueOf(selected);
    }

    public Object getSelectedItem() {
        return combo.getSelectedItem();
    }

    public void addActionListener(ActionListener listener) {
        combo.addActionListener(listener);
    }

    @Override
    public void saveObjects() {
        saveValue(getOwner(), getSavedItemValue());
    }
}
