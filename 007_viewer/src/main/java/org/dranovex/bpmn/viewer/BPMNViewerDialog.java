package org.dranovex.bpmn.viewer;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.panel.Dialog;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.viewer.panels.BPMNViewerPanelFactory;

/**
 * The BPMN Viewer Dialog.
 * 
 */
public class BPMNViewerDialog extends Dialog {

	private static final long serialVersionUID = 5832834243879318697L;
	
	private static Dialog dialog;
	
	public BPMNViewerDialog(final App app) {
		super(app);
	}

	protected void init() {
		panelContainer = new PanelContainer(this, new BPMNViewerPanelFactory());
	}
	
	/**
	 * Builds the dialog on the first call and returns that same dialog afterwards. Later calls
	 * ignore the app argument.
	 */
	public static Dialog getInstance(final App app) {
		if (dialog == null) {
			dialog = createDialog(app);
		}

		return dialog;
	}

	/**
	 * Creates a dialog for the given app.
	 * 
	 * @param app
	 *            The app to create the dialog for.
	 * @return the new dialog
	 */
	public static Dialog createDialog(final App app) {
		// Always creates a new dialog. Use getInstance for the shared one.
		return new BPMNViewerDialog(app);
	}

}
