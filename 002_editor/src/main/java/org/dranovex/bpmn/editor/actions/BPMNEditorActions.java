package org.dranovex.bpmn.editor.actions;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.core.App;
import org.dranovex.bpmn.viewer.BPMNViewerActions;

/**
 * The actions of the editor tab's toolbars (font style, label alignment and wrap, colours,
 * background, zoom, fit, page setup, print, rulers, grid and validation): the viewer's actions,
 * which serve the editor's tabs too.
 */
public class BPMNEditorActions extends BPMNViewerActions {

	public BPMNEditorActions() {
		super(App.getApp(), new ResourceMap());
	}
}
