/*
 * Dialog that shows engine panels from EnginePanelFactory for a given object and takes its title
 * from what it edits.
 */
package org.dranovex.bpmn.engine;

import java.util.Map;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.bpmn.engine.panels.EnginePanelFactory;
import org.dranovex.model.XMLElement;

public class EngineDialog extends Dialog {

	private static final long serialVersionUID = 5132524069327154777L;
	/**
	 * Shared instance made on the first getInstance call; createDialog always makes a new one.
	 */
	private static Dialog dialog;
	
	public EngineDialog(App app) {
		super(app);
	}

	protected void init() {
		panelContainer = new PanelContainer(this, new EnginePanelFactory());
	}
	
	public static Dialog getInstance(App app) {
		if (dialog == null) {
			dialog = createDialog(app);
		}
		return dialog;
	}
	
	public static Dialog createDialog(App app) {
		return new EngineDialog(app);
	}
	
	public void editObject(Object owner, String panelName) {
		panelContainer.setPanel(owner, panelName);
		// A Map owner whose data_element is set is titled by that element's simple class name;
		// otherwise the title comes from the resource key panelName + ".Dialog.title", e.g.
		// "x.Dialog.title" for panel x.
		String title = "";
		if (owner instanceof Map) {
			XMLElement dataElement = (XMLElement) ((Map<String, Object>) owner).get("data_element");
			if (dataElement != null) {
				title = dataElement.getClass().getSimpleName();
			} else {
				title = rb.getString(panelName + ".Dialog.title", new String[0]);
			}
		} else {
			title = rb.getString(panelName + ".Dialog.title", new String[0]);
		}
		setTitle(title);
		setDialogVisible();
	}
	
}
