/*
 * Shows a text value beside its resource label inside a Panel, optionally read-only, and hands
 * back whatever the field holds through getText.
 */
package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.dranovex.asaf.ResourceMap;

/**
 * A labelled text field (label name.Label.text); width is the field's width in units of three
 * pixels.
 */
public class TextPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final JTextField field;

	public TextPanel(PanelContainer panelContainer, Object owner, String name, String value, int width,
			boolean editable) {
		super(panelContainer, owner);
		field = new JTextField(value);
		field.setEditable(editable);
		// Only the width is overridden and the field keeps its own preferred height, so a width of
		// 40 gives a 120-pixel-wide field of normal height.
		field.setPreferredSize(new Dimension(width * 3, field.getPreferredSize().height));
		add(new JLabel(ResourceMap.getString(name + ".Label.text") + " "), BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
	}

	public String getText() {
		// Returns the field's current text, including any user edits, not the value passed to the
		// constructor.
		return field.getText();
	}
}
