package org.dranovex.bpmn.editor.panels.ls;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.dranovex.bpmn.editor.panels.XMLMultiLineTextPanel;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;

/**
 * Completes the names of the data elements an expression of an assignment can use: those of the
 * activity or event that owns the data association, the data objects of its container and of the
 * containers around it, and the properties and data inputs and outputs of its process.
 */
public class XMLCompletionProvider extends DefaultCompletionProvider {

    /**
     * The data element of that name that the expression element (the "from" or "to" of an
     * assignment) can use, or null.
     */
    public XMLElement getDataElement(XMLElement owner, String name) {
        for (XMLElement element : getDataElements(owner)) {
            if (((BaseElement) element).getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    private static List<XMLElement> getDataElements(XMLElement owner) {
        List<XMLElement> list = new ArrayList<XMLElement>();
        // expression < assignment < its collection < data association
        XMLElement association = owner == null || owner.getParent() == null ? null
                : owner.getParent().getParent() == null ? null : owner.getParent().getParent().getParent();
        if (association instanceof DataAssociation) {
            BaseElement node = BPMNModelUtils.getParentActivityOrEvent((DataAssociation) association);
            if (node instanceof FlowNode) {
                list.addAll(BPMNModelUtils.getDataMap((FlowNode) node).values());
                list.addAll(getProcessDataElements(node));
            }
        }
        return list;
    }

    /**
     * The data elements of the process around the node: the data objects of its container and of
     * the containers around it, and the properties and data inputs and outputs of the process.
     */
    public static List<XMLElement> getProcessDataElements(XMLElement node) {
        List<XMLElement> list = new ArrayList<XMLElement>();
        if (node.getParent() instanceof FlowElements) {
            list.addAll(((FlowElements) node.getParent()).getAccessibleDataObjects());
        }
        BPMNProcess process = BPMNModelUtils.getProcess(node);
        if (process != null) {
            list.addAll(process.getPropertyList());
            list.addAll(process.getDataInOuts());
        }
        return list;
    }

    @Override
    protected List<Completion> getCompletionsImpl(JTextComponent comp) {
        clear();
        for (XMLElement element : getDataElements(
                (XMLElement) comp.getClientProperty(XMLMultiLineTextPanel.OWNER))) {
            addCompletion(new BasicCompletion(this, ((BaseElement) element).getName()));
        }
        return super.getCompletionsImpl(comp);
    }
}
