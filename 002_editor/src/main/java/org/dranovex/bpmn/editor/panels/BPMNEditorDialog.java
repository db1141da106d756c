package org.dranovex.bpmn.editor.panels;

import org.dranovex.asaf.panel.Dialog;
import org.dranovex.asaf.panel.PanelContainer;

/**
 * The BPMN editor's dialog: its pages (settings, element styles, task performers, categories,
 * repository, decision preview) and the pages of the BPMN elements, made by
 * {@link BPMNEditorPanelFactory}.
 */
public class BPMNEditorDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    private static BPMNEditorDialog dialog;

    protected void init() {
        panelContainer = new PanelContainer(this, new BPMNEditorPanelFactory());
    }

    /**
     * The shared dialog, built on the first call.
     */
    public static BPMNEditorDialog getInstance() {
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    /**
     * Always a new dialog, for a page opened from a page of the shared one.
     */
    public static BPMNEditorDialog createDialog() {
        return new BPMNEditorDialog();
    }
}
