/*
 * Edits one data-association assignment as a pair of from and to expression text areas and checks
 * them as the user types. The constructor fills an empty side with the name of the source or
 * target data element found on the enclosing association. It then runs validateInput, which each
 * text area also calls back through addValidation. validateExpression looks up the first dotted
 * segment through the JavaScript completion provider, walks any get("…") segments through
 * validateMethods over sample XML built from the element's structure, and records the result in
 * the from/to fields that the final compatibility checks compare. The from side must be checked
 * before the to side, because checking from clears the recorded to state.
 */
package org.dranovex.bpmn.editor.panels.bpmn;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.panels.XMLMultiLineTextPanel;
import org.dranovex.bpmn.editor.panels.XMLPanel;
import org.dranovex.bpmn.editor.panels.XMLTextPanel;
import org.dranovex.bpmn.editor.panels.ls.XMLCompletionProvider;
import org.dranovex.bpmn.editor.panels.ls.XMLLanguageSupport;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociation;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

public class AssignmentPanel extends XMLPanel {

    private static final long serialVersionUID = 5749813031095862122L;

    /**
     * Completion provider of the JavaScript language support; it looks up the first segment of an
     * expression as a data element visible to the edited field.
     */
    private XMLCompletionProvider provider;

    private XMLMultiLineTextPanel fromPanel;
    private XMLMultiLineTextPanel toPanel;

    /**
     * Structure and split segments of the last validated expression on each side; the
     * compatibility checks compare them, and the to pair is reset whenever from is validated.
     */
    private XMLComplexElement fromStructure;
    private XMLComplexElement toStructure;
    private String[] fromVars = {};
    private String[] toVars = {};

    public AssignmentPanel(PanelContainer panelContainer, Assignment assignment) {
        super(panelContainer, assignment);
        setLayout(new BorderLayout());

        fromPanel = new XMLMultiLineTextPanel(panelContainer, assignment.get("from"), "from", 380, 80);
        fromPanel.addValidation(this);
        toPanel = new XMLMultiLineTextPanel(panelContainer, assignment.get("to"), "to", 380, 80);
        toPanel.addValidation(this);

        // The cast assumes the support registered for JavaScript is an XMLLanguageSupport; any
        // other type throws ClassCastException here.
        provider = ((XMLLanguageSupport) LanguageSupportFactory.get().getSupportFor(
                "text/javascript")).getProvider();
        // Only an empty side is filled in, so saved expressions are kept; if no matching data
        // element is found the field stays empty and validateInput reports it.
        if (fromPanel.getText().length() == 0) {
            ItemAwareElement itemElement = getSourceDataElement(assignment);
            if (itemElement != null) {
                fromPanel.setText(itemElement.getName());
            }
        }
        if (toPanel.getText().length() == 0) {
            ItemAwareElement itemElement = getTargetDataElement(assignment);
            if (itemElement != null) {
                toPanel.setText(itemElement.getName());
            }
        }

        add(new XMLTextPanel(panelContainer, assignment.get("id"), false), BorderLayout.NORTH);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(fromPanel);
        panel.add(toPanel);

        add(panel);

        // Runs once at build time, so an incomplete assignment shows its error before any edit.
        validateInput();
    }

    private ItemAwareElement getSourceDataElement(Assignment assignment) {
        ItemAwareElement result = null;
        // The assignment sits two levels under its data association in the model, so the
        // grandparent is cast directly; the activity or event that owns the association is looked
        // up from it.
        DataAssociation dataAssociation = (DataAssociation) assignment.getParent().getParent();
        BaseElement activity = BPMNModelUtils.getParentActivityOrEvent(dataAssociation);
        String sourceRef = dataAssociation.getSourceRef();
        // With no saved source reference, the item chosen in the enclosing DataAssociationPanel's
        // source combo is used, reached three levels up the Swing parent chain; a selection that
        // is not an ItemAwareElement leaves the reference empty.
        if (sourceRef.length() == 0) {
            Object selected = ((DataAssociationPanel) this.getParentPanel().getParent().getParent()).getSourceRefPanel().getSelectedItem();
            if (selected instanceof ItemAwareElement) {
                sourceRef = ((ItemAwareElement) selected).getId();
            }
        }
        // For an input association the association itself looks up the source; for an output
        // association the source is a data output of the owning activity or catch event. Any other
        // owner yields null.
        if (dataAssociation instanceof DataInputAssociation) {
            result = ((DataInputAssociation) (dataAssociation)).getSourceDataElement(sourceRef);
        } else if (dataAssociation instanceof DataOutputAssociation) {
            if (activity instanceof Activity) {
                result = ((Activity) activity).getDataOutput(sourceRef);
            } else if (activity instanceof CatchEvent) {
                result = ((CatchEvent) activity).getDataOutput(sourceRef);
            }
        }

        return result;
    }

    private ItemAwareElement getTargetDataElement(Assignment assignment) {
        ItemAwareElement result = null;
        DataAssociation dataAssociation = (DataAssociation) assignment.getParent().getParent();
        BaseElement activity = BPMNModelUtils.getParentActivityOrEvent(dataAssociation);
        String targetRef = dataAssociation.getTargetRef();
        if (targetRef.length() == 0) {
            Object selected = ((DataAssociationPanel) this.getParentPanel().getParent().getParent()).getTargetRefPanel().getSelectedItem();
            if (selected instanceof ItemAwareElement) {
                targetRef = ((ItemAwareElement) selected).getId();
            }
        }
        // Mirrors getSourceDataElement: an output association looks up its own target, while an
        // input association's target is a data input of the owning activity or throw event.
        if (dataAssociation instanceof DataOutputAssociation) {
            result = ((DataOutputAssociation) (dataAssociation)).getTargetDataElement(targetRef);
        } else if (dataAssociation instanceof DataInputAssociation) {
            if (activity instanceof Activity) {
                result = ((Activity) activity).getDataInput(targetRef);
            } else if (activity instanceof ThrowEvent) {
                result = ((ThrowEvent) activity).getDataInput(targetRef);
            }
        }

        return result;
    }

    public void validateInput() {
        // An empty side is reported first, before any expression is parsed.
        if (fromPanel.getText().isEmpty() || toPanel.getText().isEmpty()) {
            getPanelContainer().setErrorMessage(
                    ResourceMap.getString("expressionCanNotBeEmpty.text"));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }
        // Short-circuits: when from fails, to is not checked and the from error stays shown. Only
        // success on both sides clears the message.
        if (validateExpression(fromPanel) || validateExpression(toPanel)) {
            return;
        }

        getPanelContainer().clearMessage();
        getPanelContainer().getParentDialog().setHasValidationError(false);

    }

    private boolean validateExpression(XMLMultiLineTextPanel expressionPanel) {
        String expressionStr = expressionPanel.getText();
        // A leading or trailing dot would leave an empty segment after the split, so it is
        // rejected up front.
        if (expressionStr.startsWith(".") || expressionStr.endsWith(".")) {
            getPanelContainer().setErrorMessage(
                    ResourceMap.getString("expressionIsNotDataElement.text", expressionStr));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return true;
        }
        // For example, order.get("item").toValue() splits into order, get("item") and toValue(). A
        // first segment starting with "new " is accepted with no lookup and leaves the recorded
        // from/to state unchanged.
        String[] vars = expressionStr.split("\\.");
        if (vars[0].startsWith("new ")) {
            return false;
        }
        // The child selected by the last text is dropped: a bare name, or a path on an element
        // without structure, carries none, so compatibleElement falls back to the whole
        // structure; a path on a structure selects it again in validateMethods.
        expressionPanel.setData(null);
        XMLElement dataElement = provider.getDataElement(expressionPanel.getOwner(), vars[0]);
        if (dataElement == null) {
            getPanelContainer().setErrorMessage(
                    ResourceMap.getString("expressionIsNotDataElement.text", vars[0]));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return true;
        } else {
            XMLComplexElement structure = ((ItemAwareElement) dataElement).getStructure();
            // Path segments are checked only when the element has a structure; a path on an
            // element without one passes this step unchecked.
            if ((vars.length > 1) && (structure != null)) {
                // Sample XML generated from the schema supplies the child names that get segments
                // are matched against.
                XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(structure, true, "m");
                if (validateMethods(vars, 1, data, expressionPanel)) {
                    return true;
                }
            }
            // Validating from starts a new round: the to pair is cleared, so the checks below are
            // skipped until to is validated again.
            if (expressionPanel.getOwner().toName().equals("from")) {
                fromVars = vars;
                fromStructure = structure;
                toVars = new String[] {};
                toStructure = null;
            } else {
                toVars = vars;
                toStructure = structure;
            }

            // Two bare names must share the same structure, by equals and by the name attribute. A
            // from side with a structure and a to side without one fails, because equals(null) is
            // false. A null fromStructure skips the check.
            if (fromVars.length == 1 && toVars.length == 1 &&
                    fromStructure != null && (!fromStructure.equals(toStructure) 
                    || !fromStructure.get("name").equals(toStructure.get("name")))) {
                getPanelContainer().setErrorMessage(
                        ResourceMap.getString("expressionsNotCompatible.text"));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return true;
            }
            
            // Runs only after the to side has been recorded and at least one side has a path;
            // compatibleElement compares the selected elements.
            if (toVars.length > 0 && ((fromVars.length > 1) || (toVars.length > 1)) && !compatibleElement()) {
                getPanelContainer().setErrorMessage(
                        ResourceMap.getString("expressionsNotCompatible.text"));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Matches vars[methodIndex] against get("name") for each child of data, stores the matched
     * child as the panel's data and recurses into it; returns true after reporting an error.
     * Example: for order, get("item"), get("price"), where item is complex and holds price, index
     * 1 selects item, index 2 selects price, and the panel's data ends as price.
     */
    private boolean validateMethods(String[] vars, int methodIndex, XMLComplexElement data,
            XMLMultiLineTextPanel panel) {
        // An element with no children accepts any remaining segments.
        boolean matched = data.isEmpty();
        XMLElement varElement = null;
        for (XMLElement ele : data.getXMLElements()) {
            String name = "get(\"" + ele.toName() + "\")";
            // Once all segments are used up, any child makes this level a match with no further
            // selection, so the recursion stops here.
            if (methodIndex >= vars.length) {
                matched = true;
                continue;
            }
            if (!vars[methodIndex].equals(name)) {
                continue;
            }
            methodIndex++;
            varElement = ele;
            panel.setData(varElement);
            matched = true;
            break;
        }
        if (!matched) {
            getPanelContainer().setErrorMessage(
                    ResourceMap.getString("expressionIsNotDataElement.text",
                            buildExpression(vars, methodIndex)));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return true;
        } else if (varElement instanceof XMLComplexElement) {
            return validateMethods(vars, methodIndex, (XMLComplexElement) varElement, panel);
        } else {
            return false;
        }
    }

    /**
     * Compares what each side selects: the last element picked by validateMethods, or else sample
     * XML of the side's whole structure. Two complex values are compatible when both have children
     * or both have none, and every child name on the from side also exists on the to side.
     */
    private boolean compatibleElement() {
        Object elementValue = fromPanel.getData();
        Object toElementValue = toPanel.getData();
        if (elementValue == null && fromStructure != null) {
            elementValue = XMLModelUtils.generateXmlFromSchema(fromStructure, true, "m");
        }
        if (toElementValue == null && toStructure != null) {
            toElementValue = XMLModelUtils.generateXmlFromSchema(toStructure, true, "m");
        }
        if (elementValue instanceof XMLComplexElement && toElementValue instanceof XMLComplexElement) {
            if ((((XMLComplexElement) elementValue).getXMLElements().isEmpty() || ((XMLComplexElement) toElementValue)
                    .getXMLElements().isEmpty())
                    && !(((XMLComplexElement) elementValue).getXMLElements().isEmpty() && ((XMLComplexElement) toElementValue)
                            .getXMLElements().isEmpty())) {
                return false;
            }
            for (XMLElement ele : ((XMLComplexElement) elementValue).getXMLElements()) {
                if (((XMLComplexElement) toElementValue).get(ele.toName()) == null) {
                    return false;
                }
            }
        } else if (!(elementValue instanceof XMLComplexElement && toElementValue instanceof XMLComplexElement)) {
            // A complex from value against a null to value, where to has neither a selection nor a
            // structure, is accepted only when the from path ends in toValue().
            if ((elementValue instanceof XMLComplexElement || toElementValue instanceof XMLComplexElement)
                    && toElementValue == null) {
                if (!fromVars[fromVars.length - 1].equals("toValue()")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Joins vars[0] with the segments up to index length, capped at the array end, so the message
     * shows the path through the failing segment. For a, get("x"), bad with length 2 it gives
     * a.get("x").bad.
     */
    private String buildExpression(String[] vars, int length) {
        String expression = vars[0];
        for (int i = 1; i <= length && i < vars.length; i++) {
            expression += "." + vars[i];
        }
        return expression;
    }

    @Override
    public void saveObjects() {
        // Both text areas are written before the panel's own save.
        fromPanel.saveObjects();
        toPanel.saveObjects();
        super.saveObjects();
    }
}
