/*
 * Builds the framework's File menu actions with their menu properties, and holds the open and save
 * steps they share. Open reuses a tab already open for the file, or constructs the editor
 * registered for it. Save and Save As report success only when the tab is no longer modified, and
 * a new file is always routed through Save As.
 */
package org.dranovex.asaf;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFileChooser;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.editor.action.SaveAsAction;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;

/**
 * The framework's own File menu: Open, Save, Save As, Close and Exit.
 */
public class FileActions {

	/**
	 * Each action with its menu properties.
	 */
	public static Map<AppAction, Map<String, Object>> create() {
		// A LinkedHashMap keeps the insertion order: open, save, saveAs, close, exit.
		Map<AppAction, Map<String, Object>> all = new LinkedHashMap<AppAction, Map<String, Object>>();
		all.put(new OpenAction(), props("open", "open", 200, 100));
		all.put(new SaveAction(), props("save", "save", 300, 110));
		all.put(new SaveAsFileAction(), props("saveAs", "save", 310, null));
		all.put(new CloseAction(), props("close", "close", 900, null));
		all.put(new ExitAction(), props("exit", "exit", 1000, null));
		return all;
	}

	/**
	 * Every action goes under the file menu path "file#100"; only open and save get a toolbar
	 * priority.
	 */
	private static Map<String, Object> props(String name, String group, int menuPriority, Integer toolbarPriority) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("action.name", name);
		p.put("action.group", group);
		p.put("action.menu.path", "file#100");
		p.put("action.menu.priority", menuPriority);
		if (toolbarPriority != null)
			p.put("action.toolbar.priority", toolbarPriority);
		return p;
	}

	/**
	 * Opens a file in the editor registered for it, or as text; an open file's tab comes to the
	 * front.
	 */
	static FileTab open(File file) {
		// A file that is already open is not opened again; its tab is just brought to the front.
		FileTab tab = ASAF.getFileTab(file);
		if (tab == null) {
			Class<?> editor = Utils.getFileEditor(file);
			try {
				if (editor != null) {
					// The editor class needs a public (File, boolean, boolean) constructor; the
					// file is opened as neither new nor read-only.
					Constructor<?> c = editor.getConstructor(File.class, boolean.class, boolean.class);
					tab = (FileTab) c.newInstance(file, false, false);
				} else {
					tab = new FileTab(file, false);
				}
			} catch (Exception e) {
				// Any failure, including a missing constructor, is printed and gives null, and no
				// tab is shown.
				e.printStackTrace();
				return null;
			}
		}
		ASAF.showFileTab(tab);
		return tab;
	}

	/**
	 * Saves the tab; a new file first asks for its name. False if cancelled.
	 */
	static boolean saveTab(FileTab tab) {
		// A new file has no name yet, so it goes through Save As; otherwise the result is true
		// only if save cleared the modified flag.
		if (tab.newFile)
			return SaveAsFileAction.saveAs(tab);
		tab.save();
		return !tab.isModified();
	}

	static class OpenAction extends AppAction {
		private static final long serialVersionUID = 1L;

		public Task<?, ?> processAction(ActionEvent e) {
			JFileChooser chooser = new JFileChooser(App.getApp().getSetting("lastOpenDir", null));
			if (chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
					== JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				ASAF.setLastOpenDir(file.getParent());
				if (file.isFile())
					open(file);
			}
			return null;
		}
	}

	static class SaveAction extends AppAction {
		private static final long serialVersionUID = 1L;

		public boolean isEnabled() {
			FileTab tab = ASAF.getSelectedFileTab();
			// Save is offered only for a writable, savable tab that has changes or has never been
			// saved.
			return tab != null && tab.isSavable() && !tab.isReadOnly() && (tab.isModified() || tab.newFile);
		}

		public Task<?, ?> processAction(ActionEvent e) {
			if (isEnabled())
				saveTab(ASAF.getSelectedFileTab());
			return null;
		}
	}

	static class SaveAsFileAction extends SaveAsAction {
		private static final long serialVersionUID = 1L;

		public boolean isEnabled() {
			FileTab tab = ASAF.getSelectedFileTab();
			return tab != null && tab.isSavable();
		}

		public Task<?, ?> processAction(ActionEvent e) {
			if (isEnabled())
				saveAs(ASAF.getSelectedFileTab());
			return null;
		}

		static boolean saveAs(FileTab tab) {
			return new SaveAsFileAction().chooseAndSave(tab);
		}

		boolean chooseAndSave(FileTab tab) {
			JFileChooser chooser = new JFileChooser(App.getApp().getSetting("lastOpenDir", null));
			// When the file has an extension, the chooser is filtered to that extension; for
			// "order.bpmn" the filter is ".bpmn" with a "BPMN" label.
			String ext = Utils.getExtension(tab.getFile());
			if (!ext.isEmpty())
				chooser.setFileFilter(new DefaultFileFilter("." + ext, ext.toUpperCase() + " "
						+ ResourceMap.getString("file.Label.text") + " (." + ext + ")"));
			chooser.setSelectedFile(tab.getFile().getAbsoluteFile());
			if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
					!= JFileChooser.APPROVE_OPTION)
				return false;
			// The chosen directory is remembered even if the name is then rejected.
			ASAF.setLastOpenDir(chooser.getSelectedFile().getParent());
			// A null name from getValidFileName cancels the save and leaves the tab's file
			// unchanged.
			String name = getValidFileName(tab, chooser);
			if (name == null)
				return false;
			// The tab takes the new file before saving, so the save writes there; the title gets "
			// *" if the tab is still modified afterwards.
			tab.file = new File(name);
			tab.setTitleToolTip(tab.file.getAbsolutePath());
			tab.save();
			tab.setTitleText(tab.getFilePath() + (tab.isModified() ? " *" : ""));
			ASAF.setFrameTitle(tab.getFilePath(), tab.getFile());
			return !tab.isModified();
		}
	}

	static class CloseAction extends AppAction {
		private static final long serialVersionUID = 1L;

		public boolean isEnabled() {
			return ASAF.getSelectedFileTab() != null;
		}

		public Task<?, ?> processAction(ActionEvent e) {
			if (isEnabled())
				ASAF.getSelectedFileTab().closeTab();
			return null;
		}
	}

	static class ExitAction extends AppAction {
		private static final long serialVersionUID = 1L;

		public Task<?, ?> processAction(ActionEvent e) {
			App.getApp().exit();
			return null;
		}
	}
}
