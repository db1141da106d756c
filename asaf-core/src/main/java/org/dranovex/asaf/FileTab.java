package org.dranovex.asaf;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.event.CVetoClosingEvent;
import bibliothek.gui.dock.common.event.CVetoClosingListener;

/**
 * A file open in the working area. The plain tab shows the file as text, with the syntax style
 * registered for its extension; editors extend it and add their own component.
 */
public class FileTab extends DefaultSingleCDockable {

	private static int count;

	File file;
	boolean newFile;
	private boolean modified;
	private RSyntaxTextArea textArea;

	/**
	 * A plain text tab; a new file is not read from disk.
	 */
	public FileTab(File file, boolean newFile) {
		this(file, (Icon) null, newFile);
		textArea = new RSyntaxTextArea(25, 80);
		String style = FileAssociations.getEditorStyle(Utils.getExtension(file));
		textArea.setSyntaxEditingStyle(style != null ? style : SyntaxConstants.SYNTAX_STYLE_NONE);
		if (!newFile) {
			try {
				textArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				textArea.setCaretPosition(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
			}

			public void removeUpdate(DocumentEvent e) {
				setModified(true);
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		add(new RTextScrollPane(textArea));
	}

	/**
	 * The base of editors: no content. A null icon takes the one registered for the extension.
	 */
	public FileTab(File file, Icon icon, boolean newFile) {
		super("fileTab" + (++count));
		this.file = file;
		this.newFile = newFile;
		setCloseable(true);
		setTitleText(file.getName());
		setTitleToolTip(file.getAbsolutePath());
		Icon i = icon != null ? icon : FileAssociations.getEditorIcon(Utils.getExtension(file));
		if (i != null)
			setTitleIcon(i);
		addVetoClosingListener(new CVetoClosingListener() {
			public void closing(CVetoClosingEvent event) {
				if (event.isCancelable() && !canClose())
					event.cancel();
			}

			public void closed(CVetoClosingEvent event) {
			}
		});
	}

	public File getFile() {
		return file;
	}

	public String getFilePath() {
		return file.getName();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public JComponent getOutline() {
		return null;
	}

	protected void save() {
		if (textArea != null) {
			try {
				Files.write(file.toPath(), textArea.getText().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
						e.getMessage(), ResourceMap.getString("App.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		newFile = false;
		setModified(false);
	}

	public boolean isSavable() {
		return true;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Marks the tab (a '*' after its title); true if the state changed.
	 */
	public boolean setModified(boolean modified) {
		if (this.modified == modified)
			return false;
		this.modified = modified;
		setTitleText(getFilePath() + (modified ? " *" : ""));
		return true;
	}

	public boolean isReadOnly() {
		return file.exists() && !file.canWrite();
	}

	public boolean reload() {
		if (textArea == null || !file.isFile())
			return false;
		try {
			textArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return false;
		}
		setModified(false);
		return true;
	}

	/**
	 * Closes the tab, after asking to save it if it is modified.
	 */
	public void closeTab() {
		if (canClose())
			setVisible(false);
	}

	/**
	 * For a modified tab, asks save / discard / cancel: false on cancel or a failed save.
	 */
	public boolean canClose() {
		if (!isModified())
			return true;
		toFront();
		int answer = JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
				ResourceMap.getString("saveChanges.text", getFilePath()), ResourceMap.getString("App.title"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION)
			return FileActions.saveTab(this);
		if (answer == JOptionPane.NO_OPTION) {
			modified = false;
			return true;
		}
		return false;
	}
}
