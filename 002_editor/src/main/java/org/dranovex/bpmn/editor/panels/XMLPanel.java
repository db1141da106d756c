package org.dranovex.bpmn.editor.panels;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

/**
 * A panel of the editor's dialog that edits an element of the BPMN model (its owner). A change
 * written into the model marks the selected file tab modified, so that it reaches the file on the
 * next save.
 */
public class XMLPanel extends Panel {

    private static final long serialVersionUID = 1L;

    public XMLPanel(PanelContainer panelContainer, XMLElement owner) {
        super(panelContainer, owner);
    }

    @Override
    public XMLElement getOwner() {
        return (XMLElement) owner;
    }

    /**
     * Checks the panel's input and shows the outcome in the dialog; panels that validate override
     * it.
     */
    public void validateInput() {
    }

    /**
     * Adds an owner that was created for this dialog to the collection it was made for (its
     * parent), once its parts have been saved.
     */
    @Override
    public void saveObjects() {
        XMLElement parent = getOwner().getParent();
        if (parent instanceof XMLCollectionElement
                && !((XMLCollectionElement) parent).getXMLElements().contains(getOwner())) {
            ((XMLCollectionElement) parent).add(getOwner());
            setModified();
        }
    }

    /**
     * Writes the value into the element when it differs from the element's own.
     */
    protected void saveValue(XMLElement element, String value) {
        if (element != null && !element.toValue().equals(value)) {
            element.setValue(value);
            setModified();
        }
    }

    /**
     * Runs the validation on each edit of the text.
     */
    static void validateOnEdit(JTextComponent text, final Runnable validation) {
        text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                validation.run();
            }

            public void removeUpdate(DocumentEvent e) {
                validation.run();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /**
     * Marks the selected file tab modified.
     */
    protected static void setModified() {
        FileTab tab = ASAF.getSelectedFileTab();
        if (tab != null) {
            tab.setModified(true);
        }
    }
}
