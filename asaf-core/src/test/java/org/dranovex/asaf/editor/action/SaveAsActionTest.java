/*
 * Checks how SaveAsAction.getValidFileName turns a chooser's selection into a path: the filter's
 * extension is added when missing, a name already ending in it in any case is kept, and an
 * existing target goes to showFileExistsDialog, overridden here to record the file and refuse.
 */
package org.dranovex.asaf.editor.action;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.frame.DefaultFileFilter;
import org.dranovex.asaf.task.Task;
import org.junit.Test;

public class SaveAsActionTest {

	File asked;

	SaveAsAction action = new SaveAsAction() {
		public Task<?, ?> processAction(ActionEvent e) {
			return null;
		}

		// Returning null refuses the overwrite, so getValidFileName returns null.
		protected File showFileExistsDialog(FileTab tab, File file) {
			asked = file;
			return null;
		}
	};

	@Test
	public void validFileNameGetsTheFilterExtensionAndAnOverwriteMustBeConfirmed() throws Exception {
		File dir = new File("target/saveas").getAbsoluteFile();
		dir.mkdirs();
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new DefaultFileFilter(".png", "PNG"));
		chooser.setSelectedFile(new File(dir, "diagram"));
		// diagram has no extension, so .png is appended.
		assertEquals(new File(dir, "diagram.png").getPath(), action.getValidFileName(null, chooser));
		chooser.setSelectedFile(new File(dir, "picture.PNG"));
		// .PNG counts as the extension regardless of case: nothing is added and no overwrite is
		// asked.
		assertEquals(new File(dir, "picture.PNG").getPath(), action.getValidFileName(null, chooser));
		assertNull(asked);

		File existing = new File(dir, "old.png");
		existing.createNewFile();
		chooser.setSelectedFile(new File(dir, "old"));
		// old becomes old.png, which exists, so the dialog is asked about that file.
		assertNull(action.getValidFileName(null, chooser));
		assertEquals(existing, asked);
	}
}
