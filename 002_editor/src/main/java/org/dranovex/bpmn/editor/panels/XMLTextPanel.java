package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLElement;

/**
 * A labelled one-line text of an element (an attribute such as "id"); the label is the text
 * "<name>.Label.text" of the element's name.
 */
public class XMLTextPanel extends XMLPanel {

    private static final long serialVersionUID = 1L;

    public XMLTextPanel(PanelContainer panelContainer, XMLElement owner, boolean editable) {
        super(panelContainer, owner);
        JTextField field = new JTextField(owner.toValue(), 30);
        field.setEditable(editable);
        add(new JLabel(ResourceMap.getString(owner.toName() + ".Label.text") + " "), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
    }
}
