package org.dranovex.asaf.panel;

/**
 * Creates the panel a dialog shows for an object and a panel name.
 */
public abstract class PanelFactory {

	protected PanelContainer panelContainer;

	public abstract Panel createPanel(Object owner, String key);
}
