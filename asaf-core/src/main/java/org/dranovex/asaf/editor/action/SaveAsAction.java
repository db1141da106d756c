package org.dranovex.asaf.editor.action;

import java.awt.KeyboardFocusManager;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.frame.DefaultFileFilter;

/**
 * Base of the actions that save a tab under a name chosen by the user.
 */
public abstract class SaveAsAction extends AppAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The chooser's file with the selected filter's extension added when it lacks it. An existing
	 * file must be confirmed through showFileExistsDialog. Null aborts.
	 */
	protected String getValidFileName(FileTab tab, JFileChooser chooser) {
		File selected = chooser.getSelectedFile();
		if (selected == null)
			return null;
		String name = selected.getAbsolutePath();
		FileFilter filter = chooser.getFileFilter();
		if (filter instanceof DefaultFileFilter) {
			String ext = ((DefaultFileFilter) filter).getExtension();
			if (!name.toLowerCase().endsWith(ext.toLowerCase()))
				name += ext;
		}
		File file = new File(name);
		if (file.exists() && showFileExistsDialog(tab, file) == null)
			return null;
		return name;
	}

	/**
	 * Asks whether an existing file may be overwritten: the file if yes, null if not.
	 */
	protected File showFileExistsDialog(FileTab tab, File file) {
		int answer = JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
				ResourceMap.getString("fileExists.text", file.getAbsolutePath()),
				ResourceMap.getString("fileExists.Dialog.title"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return answer == JOptionPane.YES_OPTION ? file : null;
	}
}
