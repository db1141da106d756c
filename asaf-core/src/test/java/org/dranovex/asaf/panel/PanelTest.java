/*
 * Exercises the panel classes without showing any window: a Dialog whose PanelContainer builds a
 * TestPanel, a TablePanel filled through a TableGenerator that maps each row Map onto its columns,
 * and a ComboPanel built from Maps. Titles and column names are expected to come back as their
 * resource keys.
 */
package org.dranovex.asaf.panel;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.junit.Test;

public class PanelTest {

	static class TestPanel extends Panel {
		int saved;
		final Panel parentAtCreation;
		final Dialog dialogAtCreation;

		/**
		 * Captures the parent panel and dialog as the constructor sees them, to check that both
		 * are set before the panel is created.
		 */
		TestPanel(PanelContainer pc, Object owner) {
			super(pc, owner);
			parentAtCreation = getParentPanel();
			dialogAtCreation = getDialog();
		}

		public void saveObjects() {
			saved++;
		}
	}

	static class TestDialog extends Dialog {
		TestPanel panel;

		protected void init() {
			// The factory keeps the panel it creates, so the test can reach it afterwards.
			panelContainer = new PanelContainer(this, new PanelFactory() {
				public Panel createPanel(Object owner, String key) {
					return panel = new TestPanel(panelContainer, owner);
				}
			});
		}

		public void setDialogVisible() {
			// not shown: the test presses the buttons
		}
	}

	@Test
	public void okSavesThePanelUnlessItReportsAValidationError() {
		TestDialog dialog = new TestDialog();
		Panel parent = new Panel(null, null);
		// The arguments come back as the panel's parent, the option button's text, the panel's
		// owner and the title key.
		dialog.show(parent, false, "start", "reset", "object", "startProcess");
		assertSame(parent, dialog.panel.parentAtCreation);
		assertSame(dialog, dialog.panel.dialogAtCreation);
		assertEquals("object", dialog.panel.getOwner());
		assertEquals("reset", dialog.getOptionButton().getText());
		assertEquals("startProcess.Dialog.title", dialog.getTitle());

		dialog.setHasValidationError(true);
		// While a validation error is set, ok does not save; once it is cleared, one ok saves
		// exactly once.
		dialog.ok();
		assertEquals(0, dialog.panel.saved);
		dialog.setHasValidationError(false);
		dialog.ok();
		assertEquals(1, dialog.panel.saved);
	}

	static class Generator implements TableGenerator {
		TablePanel source;

		public void setPanelContainer(PanelContainer panelContainer) {
		}

		public void addTableListener() {
		}

		public void setSourcePanel(TablePanel sourcePanel) {
			source = sourcePanel;
		}

		/**
		 * Finds the row whose column 0 holds this very object, compared by identity; returns -1
		 * when there is none.
		 */
		public int getRowIndex(Object rowObject) {
			for (int i = 0; i < source.getTable().getRowCount(); i++)
				if (source.getTable().getValueAt(i, 0) == rowObject)
					return i;
			return -1;
		}

		public void setColumnWidth(TableColumn column) {
		}

		public JToolBar createToolbar() {
			return null;
		}

		public Vector<Object> createRow(Object owner, Object rowObject, List<String> columns) {
			Vector<Object> row = new Vector<Object>();
			for (String c : columns)
				row.add(((Map<?, ?>) rowObject).get(c));
			// The row object is placed in front of the column values, giving the hidden column 0.
			row.add(0, rowObject);
			return row;
		}
	}

	@Test
	public void tableRowsHoldTheirObjectInColumnZero() {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("id", 1);
		Map<String, Object> b = new HashMap<String, Object>();
		b.put("id", 2);
		TablePanel table = new TablePanel(new PanelContainer(), null, new Generator(), "t", null, Arrays.asList("id"),
				Arrays.asList(a, b), 260, 1, false, true);
		// Column 0 holds the row object and is shown with a width of 0.
		assertEquals(0, table.getTable().getColumnModel().getColumn(0).getWidth());
		assertEquals("id.Column.title", table.getTable().getColumnName(1));
		assertNull(table.getSelectedObject());
		table.getTable().setRowSelectionInterval(1, 1);
		assertSame(b, table.getSelectedObject());

		b.put("id", 3);
		// b already has a row, so addRow updates that row to id 3 rather than adding another; an
		// unknown map adds a third row.
		table.addRow(b);
		assertEquals(2, table.getTable().getRowCount());
		assertEquals(3, table.getTable().getValueAt(1, 1));
		table.addRow(new HashMap<String, Object>());
		assertEquals(3, table.getTable().getRowCount());
		// Refilling replaces every existing row.
		table.fillTableContent(Arrays.asList(a));
		assertEquals(1, table.getTable().getRowCount());
	}

	@Test
	public void comboRefreshKeepsTheChoiceWithoutNotifying() {
		Map<String, String> owner = new HashMap<String, String>();
		owner.put("owner", "u1");
		owner.put("name", "User One");
		ComboPanel combo = new ComboPanel(new PanelContainer(), null, "owner", Arrays.asList(owner), true, false, true);
		final List<Object> fired = new ArrayList<Object>();
		combo.addActionListener(e -> fired.add(e));
		// The first item is an empty choice, so the owner's map sits at index 1.
		assertTrue(((ComboItem) combo.getSelectedItem()).isEmpty());
		((javax.swing.JComboBox<?>) combo.getComponent(1)).setSelectedIndex(1);
		assertEquals(1, fired.size());
		assertEquals("User One", combo.getSelectedItem().toString());
		assertSame(owner, ((ComboItem) combo.getSelectedItem()).getObject());
		// Refreshing with an equal copy of the map keeps the choice and fires no action event, so
		// the count stays at 1.
		combo.refreshItem(Arrays.asList(new HashMap<String, String>(owner)));
		assertEquals(1, fired.size());
		assertEquals("User One", combo.getSelectedItem().toString());
	}
}
