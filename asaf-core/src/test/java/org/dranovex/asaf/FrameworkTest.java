/*
 * Checks three static registries of the framework: ResourceMap lookups of text and icons from a
 * bundle added by base name and class loader, StaticActionMap exposing methods of a StaticActions
 * object as named actions, and FileAssociations mapping a file extension or an XML root namespace
 * to an editor class. The entries live in static state that outlives each test, so the
 * file-association test removes its entries in a finally block and then checks that lookup fails
 * again.
 */
package org.dranovex.asaf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;

import org.junit.Test;

/**
 * Resources, static actions and file associations.
 */
public class FrameworkTest {

	@Test
	public void resourcesAreFoundByKeyWithArgumentsAndImagesBesideThem() {
		ResourceMap.add("org.dranovex.asaf.test.locale", getClass().getClassLoader());
		// The argument is placed into the text of delete.text, which must come out as exactly this
		// sentence.
		assertEquals("Delete order?", ResourceMap.getString("delete.text", "order"));
		// An unknown key comes back as the key itself, not null.
		assertEquals("missing.text", ResourceMap.getString("missing.text"));
		// The icon key resolves to an image beside the bundle, 3 pixels wide; an unknown icon key
		// gives null.
		assertEquals(3, ResourceMap.getImageIcon("refresh.Action.icon").getIconWidth());
		assertNull(ResourceMap.getImageIcon("missing.icon"));
	}

	public static class Actions extends StaticActions {
		int zoomed;

		public Actions() {
			super(null, new ResourceMap());
		}

		public void zoomInAction() {
			zoomed++;
		}
	}

	@Test
	public void staticActionsAreReachableByNameUntilRemoved() {
		ResourceMap.add("org.dranovex.asaf.test.locale", getClass().getClassLoader());
		Actions actions = new Actions();
		StaticActionMap.addActions(actions);
		// The action name is the method name zoomInAction without its Action suffix, and its
		// display name comes from the bundle added above.
		Action zoomIn = StaticActionMap.getAction("zoomIn");
		assertEquals("Zoom In", zoomIn.getValue(Action.NAME));
		// Performing the action calls zoomInAction on this instance, so the counter goes from 0 to
		// 1.
		zoomIn.actionPerformed(null);
		assertEquals(1, actions.zoomed);
		StaticActionMap.removeActions(actions);
		assertNull(StaticActionMap.getAction("zoomIn"));
	}

	@Test
	public void editorIsFoundByExtensionOrByTheXmlRootNamespace() throws Exception {
		File dir = new File("target/files");
		dir.mkdirs();
		File xml = new File(dir, "process.xml");
		Files.write(xml.toPath(), "<?xml version=\"1.0\"?><d:definitions xmlns:d=\"urn:test\"/>".getBytes());
		FileAssociations.addEditor("tst", FileTab.class);
		FileAssociations.addXMLType("urn:test", "tst");
		try {
			// The extension match ignores case: a.TST finds the editor registered for tst.
			assertSame(FileTab.class, Utils.getFileEditor(new File("a.TST")));
			// This file has no tst extension; it is matched through the namespace of its root
			// element.
			assertSame(FileTab.class, Utils.getFileEditor(xml));
			assertNull(Utils.getFileEditor(new File("a.txt")));
		} finally {
			FileAssociations.removeXMLType("urn:test");
			FileAssociations.removeEditor("tst");
		}
		assertNull(Utils.getFileEditor(xml));
	}
}
