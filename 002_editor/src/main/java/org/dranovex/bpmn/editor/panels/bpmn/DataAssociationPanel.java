/*
 * Builds the page of a data association, with two reference choices stacked at the top and a list
 * of its assignments with add, edit and remove buttons below. The choices come from the activity
 * or event around the association: its own data elements on one side and the process's on the
 * other, swapped by the association's direction. Remove changes the model at once, while add and
 * edit go through the assignment dialog, and the list is refilled after each button. The
 * references are written only by saveObjects, which also attaches a reference element the
 * association did not have yet.
 */
package org.dranovex.bpmn.editor.panels.bpmn;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.editor.panels.XMLComboPanel;
import org.dranovex.bpmn.editor.panels.XMLPanel;
import org.dranovex.bpmn.editor.panels.ls.XMLCompletionProvider;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;

/**
 * Edits a data association: its source and its target (a data element of the process on one side,
 * one of the activity's or event's own on the other), and its assignments, each edited by an
 * {@link AssignmentPanel} in a dialog of its own.
 */
public class DataAssociationPanel extends XMLPanel {

    private static final long serialVersionUID = 1L;

    private final DataAssociation association;
    private final XMLComboPanel sourceRefPanel;
    private final XMLComboPanel targetRefPanel;
    private final JList<XMLElement> assignments = new JList<XMLElement>();

    public DataAssociationPanel(PanelContainer panelContainer, DataAssociation association) {
        super(panelContainer, association);
        this.association = association;
        BaseElement node = BPMNModelUtils.getParentActivityOrEvent(association);
        // Without an activity or event, or when it is not a flow node, the own list stays empty,
        // so a choice may hold only the empty item and the current reference.
        List<XMLElement> own = new ArrayList<XMLElement>(node instanceof FlowNode
                ? BPMNModelUtils.getDataMap((FlowNode) node).values() : new ArrayList<XMLElement>());
        List<XMLElement> process = node == null ? new ArrayList<XMLElement>()
                : XMLCompletionProvider.getProcessDataElements(node);
        // An input association reads from the process's data into the node's own, so the source
        // offers process elements and the target the node's own; an output association is the
        // reverse.
        boolean input = association instanceof DataInputAssociation;
        sourceRefPanel = refPanel("sourceRef", association.getSourceRef(), input ? process : own);
        targetRefPanel = refPanel("targetRef", association.getTargetRef(), input ? own : process);
        JPanel refs = new JPanel();
        refs.setLayout(new BoxLayout(refs, BoxLayout.Y_AXIS));
        refs.add(sourceRefPanel);
        refs.add(targetRefPanel);
        add(refs, BorderLayout.NORTH);

        assignments.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Each row joins the from and to expressions by an arrow, so expressions "a" and
                // "b" show as "a  →  b".
                Assignment assignment = (Assignment) value;
                return super.getListCellRendererComponent(list, assignment.getFromExpression().toValue() + "  \u2192  "
                        + assignment.getToExpression().toValue(), index, isSelected, cellHasFocus);
            }
        });
        refreshAssignments();
        // The assignment dialogs are opened from this panel, which sits two levels below this one,
        // as AssignmentPanel expects.
        final Panel assignmentsPanel = new Panel(panelContainer, association);
        JScrollPane scrollPane = new JScrollPane(assignments);
        scrollPane.setPreferredSize(new Dimension(420, 120));
        assignmentsPanel.add(scrollPane, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (final String key : new String[] { "add", "edit", "remove" }) {
            JButton button = new JButton(ResourceMap.getString(key + ".Button.text"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Null when nothing is selected; add ignores the selection, while edit and
                    // remove then do nothing.
                    Assignment assignment = (Assignment) assignments.getSelectedValue();
                    if (key.equals("add")) {
                        // A new assignment only gets its parent collection, created if missing,
                        // and is not put into it here; XMLPanel.saveObjects adds an owner that its
                        // parent collection lacks.
                        assignment = new Assignment();
                        assignment.setElementName("assignment");
                        assignment.setNamespace(association.getNamespace(), association.getPrefix());
                        assignment.setParent(association.collection("assignment", true));
                    } else if (assignment == null) {
                        return;
                    }
                    if (key.equals("remove")) {
                        ((XMLCollectionElement) assignment.getParent()).remove(assignment);
                        setModified();
                    } else {
                        // Both from and to children are made to exist before the dialog opens, so
                        // it has an expression to edit on each side.
                        for (String name : new String[] { "from", "to" }) {
                            if (assignment.get(name) == null) {
                                assignment.addChild(assignment.optional(name));
                            }
                        }
                        BPMNEditorDialog.createDialog().show(assignmentsPanel, false, assignment, "assignment");
                    }
                    // The list holds a copy of the assignments, so it is filled anew after every
                    // action to show the change.
                    refreshAssignments();
                }
            });
            buttons.add(button);
        }
        assignmentsPanel.add(buttons, BorderLayout.SOUTH);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("assignments.Label.text")));
        holder.add(assignmentsPanel);
        add(holder, BorderLayout.CENTER);
    }

    /**
     * A choice of the reference among the elements, and the element it names now if that is not
     * one of them. A reference the association does not have yet is added on save.
     */
    private XMLComboPanel refPanel(String name, String ref, List<XMLElement> elements) {
        List<Object> choices = new ArrayList<Object>(elements);
        // The current reference is looked up by id in the definitions; if it is not among the
        // offered elements it goes first, so the combo can still select it.
        XMLElement current = BPMNModelUtils.getDefinitions(association).getElement(ref);
        if (current != null && !choices.contains(current)) {
            choices.add(0, current);
        }
        List<XMLElement> refs = association.list(name);
        // An existing reference element is edited in place; otherwise optional gives one, which
        // saveObjects attaches only when a value is chosen.
        XMLElement owner = refs.isEmpty() ? association.optional(name) : refs.get(0);
        // The empty first item lets the user clear the reference; the combo is not editable, so
        // only offered elements can be picked.
        return new XMLComboPanel(getPanelContainer(), owner, name, choices, true, false, true);
    }

    private void refreshAssignments() {
        // The array is a snapshot of the association's assignments at this moment.
        assignments.setListData(association.getAssignmentList().toArray(new XMLElement[0]));
    }

    public XMLComboPanel getSourceRefPanel() {
        return sourceRefPanel;
    }

    public XMLComboPanel getTargetRefPanel() {
        return targetRefPanel;
    }

    @Override
    public void saveObjects() {
        // XMLComboPanel.saveObjects only writes the value into its owner, so attaching a reference
        // element that is new to the association is done here.
        for (XMLComboPanel panel : new XMLComboPanel[] { sourceRefPanel, targetRefPanel }) {
            panel.saveObjects();
            XMLElement ref = panel.getOwner();
            // Attached only when a value was chosen and the association has neither a listed
            // element nor this element under that name; picking data object "x" for a missing
            // targetRef adds it as a child and marks the tab modified, while leaving it empty adds
            // nothing.
            if (!ref.toValue().isEmpty() && association.list(ref.toName()).isEmpty()
                    && association.element(ref.toName()) != ref) {
                // A sourceRef goes into a collection and a targetRef is a single child, as BPMN
                // allows a data association several sources but one target.
                if (ref.toName().equals("sourceRef")) {
                    association.collection("sourceRef", true).add(ref);
                } else {
                    association.addChild(ref);
                }
                setModified();
            }
        }
    }
}
