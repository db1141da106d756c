package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.core.App;

/**
 * A modal dialog that edits one object in a panel made by its PanelContainer's factory. The
 * subclass sets panelContainer in init(). OK stores the panel's values (saveObjects) and closes;
 * it is blocked while the panel reports a validation error.
 */
public class Dialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected PanelContainer panelContainer;
	protected ResourceMap rb = new ResourceMap();

	private final JPanel center = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private JButton okButton;
	private JButton optionButton;
	private boolean validationError;

	public Dialog() {
		this(App.getApp());
	}

	public Dialog(App app) {
		super(app != null ? app.getMainFrame() : null, true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		init();
	}

	protected void init() {
	}

	public void show(boolean readOnly, Object obj, String panelName) {
		show(null, readOnly, null, null, obj, panelName);
	}

	public void show(boolean readOnly, String okKey, Object obj, String panelName) {
		show(null, readOnly, okKey, null, obj, panelName);
	}

	public void show(String optionKey, Object obj, String panelName) {
		show(null, false, null, optionKey, obj, panelName);
	}

	public void show(Panel parent, boolean readOnly, Object obj, String panelName) {
		show(parent, readOnly, null, null, obj, panelName);
	}

	/**
	 * Opens the dialog for obj with the panel panelName. parent is the panel it is opened from;
	 * readOnly leaves only the cancel button; the keys name the OK and the option button (a
	 * resource key, or a short name looked up as name.Button.text or name.Action.text), and a null
	 * optionKey means no option button.
	 */
	public void show(Panel parent, boolean readOnly, String okKey, String optionKey, Object obj, String panelName) {
		panelContainer.parentPanel = parent;
		validationError = false;
		buttons.removeAll();
		okButton = new JButton(buttonText(okKey != null ? okKey : "ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		optionButton = optionKey == null ? null : new JButton(buttonText(optionKey));
		JButton cancel = new JButton(buttonText("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		if (optionButton != null)
			buttons.add(optionButton);
		if (!readOnly)
			buttons.add(okButton);
		buttons.add(cancel);
		getRootPane().setDefaultButton(readOnly ? cancel : okButton);
		editObject(obj, panelName);
	}

	static String buttonText(String key) {
		if (key.indexOf('.') >= 0 || ResourceMap.hasText(key))
			return ResourceMap.getString(key);
		if (ResourceMap.hasText(key + ".Button.text"))
			return ResourceMap.getString(key + ".Button.text");
		if (ResourceMap.hasText(key + ".Action.text"))
			return ResourceMap.getString(key + ".Action.text");
		return key;
	}

	public void editObject(Object obj, String panelName) {
		panelContainer.setPanel(obj, panelName);
		setTitle(ResourceMap.getString(panelName + ".Dialog.title"));
		setDialogVisible();
	}

	void setContent(Panel panel) {
		center.removeAll();
		center.add(panelContainer.messageLabel, BorderLayout.NORTH);
		panelContainer.messageLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		if (panel != null)
			center.add(panel, BorderLayout.CENTER);
	}

	public void setDialogVisible() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public void setHasValidationError(boolean hasError) {
		validationError = hasError;
		if (okButton != null)
			okButton.setEnabled(!hasError);
	}

	void ok() {
		if (validationError)
			return;
		Panel panel = panelContainer.getPanel();
		if (panel != null)
			panel.saveObjects();
		close();
	}

	public JButton getOptionButton() {
		return optionButton;
	}

	public void close() {
		setVisible(false);
	}
}
