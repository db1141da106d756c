package org.dranovex.asaf.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.dranovex.asaf.ResourceMap;

/**
 * A panel that edits an object (its owner) in a dialog or view. Inside a dialog, the parent panel
 * (the one the dialog was opened from) and the dialog are known from the constructor on.
 */
public class Panel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected PanelContainer panelContainer;
	protected Object owner;
	protected ResourceMap rb = new ResourceMap();
	private Panel parentPanel;

	public Panel(PanelContainer panelContainer, Object owner) {
		super(new BorderLayout());
		this.panelContainer = panelContainer;
		this.owner = owner;
		if (panelContainer != null)
			parentPanel = panelContainer.parentPanel;
	}

	public PanelContainer getPanelContainer() {
		return panelContainer;
	}

	public Panel getParentPanel() {
		return parentPanel;
	}

	public Object getOwner() {
		return owner;
	}

	public Dialog getDialog() {
		return panelContainer == null ? null : panelContainer.getParentDialog();
	}

	/**
	 * Called when the dialog's OK is pressed: stores the edited values into the owner.
	 */
	public void saveObjects() {
	}
}
