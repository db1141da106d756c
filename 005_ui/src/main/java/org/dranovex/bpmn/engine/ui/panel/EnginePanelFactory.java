/*
 * Maps a panel key to the engine panel that edits the given owner. EngineDialog routes its edit
 * requests through a factory of this type.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.util.Map;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelFactory;
import org.dranovex.bpmn.engine.ui.panel.data.SimpleDataPanel;
import org.dranovex.bpmn.engine.ui.panel.data.SimpleInitDataPanel;
import org.dranovex.bpmn.engine.ui.panel.data.SimpleWorkItemDataPanel;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class EnginePanelFactory extends PanelFactory {
	
	public static final String WORK_ITEM = "workItem";

	public static final String DATA_VALUE = "dataValue";

	public static final String INIT_DATA_VALUE = "initDataValue";

	public static final String SIMPLE_DATA = "simpleData";
	
	public static final String START_PROCESS = "startProcess";

	private static EnginePanelFactory factory = null;
	
	/**
	 * Lazily creates one shared factory on the first call.
	 */
	public static EnginePanelFactory getInstance() {
        if (factory == null) {
        	factory = new EnginePanelFactory();
        }
        return factory;
    }

	/**
	 * The owner's type must fit the key. dataValue and initDataValue cast it to ItemAwareElement
	 * and simpleData casts it to Map, so a mismatch throws ClassCastException. An unknown key
	 * returns null and no panel is created.
	 */
	@Override
	public Panel createPanel(Object owner, String key) {
		if (WORK_ITEM.equals(key))
			return new WorkItemPanel(panelContainer, owner);
		else if (DATA_VALUE.equals(key))
			return new SimpleWorkItemDataPanel(panelContainer,
					(ItemAwareElement) owner);
		else if (INIT_DATA_VALUE.equals(key))
			return new SimpleInitDataPanel(panelContainer,
					(ItemAwareElement) owner);
		else if (SIMPLE_DATA.equals(key))
			return new SimpleDataPanel(panelContainer, (Map) owner, false);
		else if (START_PROCESS.equals(key)) {
			return new StartProcessPanel(panelContainer, owner);
		}
		return null;
	}

}
