/*
 * File-menu action that opens an editor tab for a new, unsaved BPMN file, under a name that is
 * free both on disk and among the open tabs.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.Utils;
import org.dranovex.asaf.task.Task;

@Component(properties = { "action.name:String=bpmnFile", "action.group:String=newFile",
		"action.menu.priority:Integer=600", "action.menu.path:String=file#100::new#100" }, provide = AppAction.class)
public class NewBPMNFileAction extends AppAction {

	private static final long serialVersionUID = 3286844311379446571L;

	@Override
	public boolean isEnabled() {
		return true;
	}

	public Task<?, ?> processAction(ActionEvent evt) {
		// Makes sure that we always have a new file name to add to the tab
		String name = "New Diagram";
		int count = 0;
		File file = new File(name + ".bpmn");
		while (file.exists() || ASAF.getFileTab(file) != null) {
			file = new File(name + " " + (++count) + ".bpmn");
		}
		FileTab tab = null;
		// The editor class registered for the file's type is built reflectively through a (File,
		// boolean, boolean) constructor. If that fails, the error is printed and no tab opens.
		// Without a registered editor, a plain FileTab is used.
		Class<?> editorClass = Utils.getFileEditor(file);
		if (editorClass != null) {
			try {
				Constructor<?> constructor = editorClass.getConstructor(File.class, boolean.class, boolean.class);
				tab = (FileTab) constructor.newInstance(file, true, true);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			tab = new FileTab(file, true);
		}
		ASAF.showFileTab(tab);
		ASAF.setFrameTitle(tab.getFilePath(), file);
		return null;
	}

}
