/*
 * Edits a business rule task's implementation, offered as a combo of decision references from the
 * definitions, with a button that opens a preview of the selected decision in a dialog. The
 * preview button is enabled only while the combo holds a value. Saving writes the implementation
 * only when it has changed.
 */
package org.dranovex.bpmn.editor.panels.bpmn;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.editor.panels.XMLComboPanel;
import org.dranovex.bpmn.editor.panels.XMLPanel;
import org.dranovex.bpmn.editor.panels.XMLTextPanel;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;

public class BusinessRuleTaskPanel extends XMLPanel {

    private static final long serialVersionUID = -668005088918048501L;

    protected XMLTextPanel idPanel;

    protected XMLComboPanel businessRuleURIPanel;
    /**
     * Implementation value read at construction; saveObjects compares against it to skip unchanged
     * saves.
     */
    protected String businessRuleURI;

    public BusinessRuleTaskPanel(PanelContainer panelContainer, BusinessRuleTask task) {
        super(panelContainer, task);

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new XMLTextPanel(panelContainer, task.get("id"), false));

        final Definitions defs = BPMNModelUtils.getDefinitions(task);

        businessRuleURI = task.getImplementation();

        Map<String, String> businessRuleMap = defs.getDecisions();
        
        // A saved implementation missing from the known decisions is added with itself as both key
        // and label, so the combo can still show it; this writes into the map that getDecisions
        // returned.
        if (!businessRuleURI.isEmpty() && !businessRuleMap.keySet().contains(businessRuleURI)) {
            businessRuleMap.put(businessRuleURI, businessRuleURI);
        }

        List<Entry<String, String>> list = new ArrayList<Entry<String, String>>(businessRuleMap.entrySet());

        businessRuleURIPanel = new XMLComboPanel(panelContainer, task.get("implementation"), "implementation", list, true, false, true);

        final JButton previewButton = new JButton(ResourceMap.getImageIcon("businessRule.Action.icon"));
        previewButton.setMargin(new Insets(2, 2, 2, 2));
        previewButton.addActionListener(new AbstractAction("preview") {
            private static final long serialVersionUID = -7280888882524007956L;

            @Override
            public void actionPerformed(ActionEvent e) {                
                String decisionRef = businessRuleURIPanel.getSavedItemValue();
                // The reference is split at the first colon, so rules:approve gives import rules
                // and decision approve; a value with no colon opens nothing.
                int index = decisionRef.indexOf(":");
                if (index != -1) {
                    String dmnName = decisionRef.substring(0, index);
                    String decisionId = decisionRef.substring(index + 1);
                    // The imported DMN model is looked up by the part before the colon, and the
                    // decision inside it by the part after.
                    org.dranovex.model.dmn.elements.Definitions dmnModel = defs.getImportedDMNModel(dmnName);
                    BPMNEditorDialog.createDialog().show(null, false, null, "saveAsImage", dmnModel.getDecision(decisionId), "previewDecision");
                }
                
            }
        });
        previewButton.setToolTipText(ResourceMap.getString("preview.Button.text"));
        // Starts disabled when no decision is selected, and is re-evaluated on every combo action
        // below.
        previewButton.setEnabled(!businessRuleURIPanel.getSavedItemValue().isEmpty());

        businessRuleURIPanel.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                previewButton.setEnabled(!businessRuleURIPanel.getSavedItemValue().isEmpty());
            }
        });
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
        buttonPanel.add(businessRuleURIPanel);
        buttonPanel.add(previewButton);

        add(buttonPanel);
    }

    @Override
    public void saveObjects() {
        // Only the implementation combo is written, and only when its value differs from the one
        // read at construction; the base class save is not called here.
        if (!businessRuleURIPanel.getSavedItemValue().equals(businessRuleURI)) {
            businessRuleURIPanel.saveObjects();
        }
    }
}
