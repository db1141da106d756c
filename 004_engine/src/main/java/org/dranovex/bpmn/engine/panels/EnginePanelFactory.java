/*
 * Builds the engine's dialog panels from a type string, handing each one the inherited panel
 * container and the owner object; one lazily created instance serves all callers.
 */
package org.dranovex.bpmn.engine.panels;

import java.util.Map;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelFactory;
import org.dranovex.bpmn.engine.panels.data.SimpleDataPanel;
import org.dranovex.bpmn.engine.panels.data.SimpleWorkItemDataPanel;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class EnginePanelFactory extends PanelFactory {
	
	/*
	 * panel types relates to engine
	 */
	public static final String WORK_ITEM = "workItem";
	public static final String DATA_VALUE = "dataValue";
	public static final String SIMPLE_DATA = "simpleData";
	public static final String START_PROCESS = "startProcess";
	
	private static EnginePanelFactory factory = null;
	
	public static EnginePanelFactory getInstance() {
		if (factory == null) {
			factory = new EnginePanelFactory();
		}
		return factory;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Panel createPanel(Object owner, String type) {
		// The owner must match the chosen panel: dataValue needs an ItemAwareElement and
		// simpleData a map, or the cast throws ClassCastException; workItem and startProcess pass
		// it on as is.
		if (WORK_ITEM.equals(type)) {
			return new WorkItemPanel(panelContainer, owner);
		} else if (DATA_VALUE.equals(type)) {
			return new SimpleWorkItemDataPanel(panelContainer, (ItemAwareElement)owner);
		} else if (SIMPLE_DATA.equals(type)) {
			return new SimpleDataPanel(panelContainer, (Map<String, Object>)owner, false);
		} else if (START_PROCESS.equals(type)) {
			return new StartProcessPanel(panelContainer, owner);
		}
		// Any other type, including null, yields no panel.
		return null;
	}

}
