/*
 * Artifact action that opens the shared BPMNEditorDialog on its renameCategory page for the
 * palette view's artifacts palette.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.panels.BPMNEditorDialog;
import org.dranovex.bpmn.editor.views.PaletteView;

@Component(properties = { "action.name:String=renameCategory", "action.group:String=artifact",
		"action.menu.priority:Integer=300" }, provide = AppAction.class)
public class RenameCategoryAction extends AppAction {

	private static final long serialVersionUID = 3286844311379446571L;

	@Override
	public boolean isEnabled() {
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (shutdownMode == 0 || shutdownMode == 6 || shutdownMode == 3)
			return false;

		// Enabled only when the palette dockable is registered and isNoCustomCategory is false on
		// its artifacts palette; shutdown modes 0, 3 and 6 disable it first.
		PaletteView paletteView = (PaletteView) ASAF.getDockController().getSingleDockable("palette");
		return paletteView != null && !paletteView.getArtifactsPalette().isNoCustomCategory();
	}

	public Task<?, ?> processAction(ActionEvent evt) {
		// Looks the palette up again and uses it without a null check, so it depends on the state
		// that isEnabled tested.
		PaletteView paletteView = (PaletteView) ASAF.getDockController().getSingleDockable("palette");
		BPMNEditorDialog.getInstance().show(false, paletteView.getArtifactsPalette(), "renameCategory");
		return null;
	}

}
