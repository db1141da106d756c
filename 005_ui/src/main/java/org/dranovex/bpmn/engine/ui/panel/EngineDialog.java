/*
 * Supplies one shared dialog that shows engine panels. editObject asks the panel container, built
 * over an EnginePanelFactory, for the panel matching the key, then sets a title and makes the
 * dialog visible.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.util.Map;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Dialog;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class EngineDialog extends Dialog {

	private static final long serialVersionUID = 5132524069327154777L;

	private static Dialog dialog;
	
	protected void init() {
		panelContainer = new PanelContainer(this, new EnginePanelFactory());
	}

	public static Dialog getInstance() {
		if (dialog == null) {
			dialog = createDialog();
		}
		return dialog;
	}

	public static Dialog createDialog() {
		return new EngineDialog();
	}
	
	/**
	 * The title is the simple class name of the edited data element, taken from a map's
	 * data_element entry or from an ItemAwareElement owner. Otherwise it is the localized text
	 * under key + ".Dialog.title", for example "startProcess.Dialog.title".
	 */
	public void editObject(Object owner, String key) {
		panelContainer.setPanel(owner, key);

		String name = "";
        
		if (owner instanceof Map) {
			Map map = (Map)owner;
			
			XMLElement dataElement = (XMLElement)map.get("data_element");
			if (dataElement != null) {
				name = dataElement.getClass().getSimpleName();
			} else {
				name = ResourceMap.getString(key + ".Dialog.title");
			}
        } else if (owner instanceof ItemAwareElement) {
			name = owner.getClass().getSimpleName();
        } else {
            name = ResourceMap.getString(key + ".Dialog.title");
        }
		setTitle(name);
		
		setDialogVisible();
	}

}
