/*
 * Maps a page key to a new page of the editor's dialog, passing it the inherited panel container
 * and casting owner to the type that page needs. Two pairs of keys share one page class. The
 * category keys differ only in the remove flag, and the two data association keys build the same
 * page. A key that no branch matches returns null.
 */
package org.dranovex.bpmn.editor.panels;

import java.sql.Connection;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelFactory;
import org.dranovex.bpmn.editor.panels.bpmn.AssignmentPanel;
import org.dranovex.bpmn.editor.panels.bpmn.BusinessRuleTaskPanel;
import org.dranovex.bpmn.editor.panels.bpmn.DataAssociationPanel;
import org.dranovex.bpmn.editor.views.Palette;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataAssociation;

/**
 * Makes the pages of the editor's dialog by their keys; an unknown key gives no page.
 */
public class BPMNEditorPanelFactory extends PanelFactory {

    @Override
    public Panel createPanel(Object owner, String key) {
        // Each key is compared with the literal first, so a null key falls through to the null
        // return. An owner of the wrong type for its key fails with ClassCastException at the
        // cast.
        if ("diagramSettings".equals(key)) {
            return new DiagramSettingsPanel(panelContainer);
        } else if ("elementStyles".equals(key)) {
            return new ElementStylesPanel(panelContainer);
        } else if ("taskPerformers".equals(key)) {
            return new TaskPerformersPanel(panelContainer, (Connection) owner);
        } else if ("renameCategory".equals(key) || "removeCategory".equals(key)) {
            // "removeCategory" gives a page that deletes the chosen folders, and "renameCategory"
            // gives one that renames a single folder.
            return new CategoryPanel(panelContainer, (Palette) owner, "removeCategory".equals(key));
        } else if ("saveToRepository".equals(key)) {
            return new SaveToRepositoryPanel(panelContainer, (Definitions) owner);
        } else if ("previewDecision".equals(key)) {
            return new DecisionPreviewPanel(panelContainer, (XMLComplexElement) owner);
        } else if ("businessRuleTask".equals(key)) {
            return new BusinessRuleTaskPanel(panelContainer, (BusinessRuleTask) owner);
        } else if ("dataInputAssociation".equals(key) || "dataOutputAssociation".equals(key)) {
            return new DataAssociationPanel(panelContainer, (DataAssociation) owner);
        } else if ("assignment".equals(key)) {
            return new AssignmentPanel(panelContainer, (Assignment) owner);
        }
        return null;
    }
}
