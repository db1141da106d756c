package org.dranovex.bpmn.viewer.panels;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelFactory;
import org.dranovex.asaf.panel.TextPanel;

/**
 * The panels of the BPMN viewer's dialog: the object shown read-only under the panel's name.
 */
public class BPMNViewerPanelFactory extends PanelFactory {

	public BPMNViewerPanelFactory() {
	}

	@Override
	public Panel createPanel(Object owner, String key) {
		return new TextPanel(panelContainer, owner, key, String.valueOf(owner), 300, false);
	}
}
