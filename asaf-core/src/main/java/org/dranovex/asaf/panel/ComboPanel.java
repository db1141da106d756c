package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.dranovex.asaf.ResourceMap;

/**
 * A labelled choice among items (ComboItem); refreshItem replaces the items and keeps the chosen
 * one without notifying the listeners.
 */
public class ComboPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean emptyItem;
	private final JComboBox<ComboItem> combo = new JComboBox<ComboItem>();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private boolean refreshing;

	/**
	 * @param emptyItem whether an empty item comes first
	 * @param editable whether text can be typed in
	 * @param label whether the label name.Label.text is shown
	 */
	public ComboPanel(PanelContainer panelContainer, Object owner, String name, List<?> items, boolean emptyItem,
			boolean editable, boolean label) {
		super(panelContainer, owner);
		this.name = name;
		this.emptyItem = emptyItem;
		combo.setEditable(editable);
		if (label)
			add(new JLabel(ResourceMap.getString(name + ".Label.text") + " "), BorderLayout.WEST);
		add(combo, BorderLayout.CENTER);
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!refreshing)
					for (ActionListener l : new ArrayList<ActionListener>(listeners))
						l.actionPerformed(e);
			}
		});
		refreshItem(items);
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public Object getSelectedItem() {
		return combo.getSelectedItem();
	}

	public void refreshItem(List<?> items) {
		refreshing = true;
		try {
			Object selected = combo.getSelectedItem();
			combo.removeAllItems();
			if (emptyItem)
				combo.addItem(new ComboItem(null, name));
			for (Object item : items)
				combo.addItem(new ComboItem(item, name));
			if (selected != null)
				combo.setSelectedItem(selected);
		} finally {
			refreshing = false;
		}
	}
}
