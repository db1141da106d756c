package org.dranovex.asaf.panel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.UIManager;

import org.dranovex.asaf.core.App;

/**
 * Connects a dialog, its panel factory and its panels, and holds the dialog's message line.
 */
public class PanelContainer {

	private Dialog dialog;
	private PanelFactory factory;
	private Panel panel;
	Panel parentPanel;
	final JLabel messageLabel = new JLabel(" ");

	/**
	 * For panels outside a dialog.
	 */
	public PanelContainer() {
	}

	public PanelContainer(Dialog dialog, PanelFactory factory) {
		this.dialog = dialog;
		this.factory = factory;
		factory.panelContainer = this;
	}

	/**
	 * Creates the panel for the object through the factory and shows it in the dialog.
	 */
	public void setPanel(Object obj, String panelName) {
		clearMessage();
		panel = factory.createPanel(obj, panelName);
		if (dialog != null)
			dialog.setContent(panel);
	}

	Panel getPanel() {
		return panel;
	}

	public void setErrorMessage(String message) {
		setMessage(message, "OptionPane.errorIcon", Color.RED.darker());
	}

	public void setWarningMessage(String message) {
		setMessage(message, "OptionPane.warningIcon", Color.ORANGE.darker());
	}

	public void clearMessage() {
		messageLabel.setText(" ");
		messageLabel.setIcon(null);
	}

	private void setMessage(String message, String icon, Color color) {
		messageLabel.setText(message);
		messageLabel.setForeground(color);
		messageLabel.setIcon(UIManager.getIcon(icon));
	}

	public Dialog getParentDialog() {
		return dialog;
	}

	public App getApp() {
		return App.getApp();
	}
}
