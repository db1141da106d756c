/*
 * Shows one check box per entry of SWITCHES and a field for the swimlane title size, all read from
 * Constants.SETTINGS with their defaults. Edits of the size field rerun validateInput, which sets
 * the dialog's error flag for a non-number. saveObjects writes each switch back as "1" or "0" and
 * stores the size. It also applies the size at once to mxConstants.DEFAULT_STARTSIZE.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.mxgraph.util.mxConstants;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.graph.util.Constants;

/**
 * The editor's settings (Constants.SETTINGS, kept in bpmn.properties): image export, snap to grid,
 * validation warnings and the title size of pools and lanes, which must be a whole number.
 */
public class DiagramSettingsPanel extends Panel {

    private static final long serialVersionUID = 1L;

    /** The switches ("1" or "0") with their defaults. */
    private static final String[][] SWITCHES = { { "exportImageResolution", "0" },
            { "exportSubProcessImage", "1" }, { "snapToGrid", "0" }, { "showWarning", "0" } };

    private final JCheckBox[] boxes = new JCheckBox[SWITCHES.length];
    /**
     * Starts with the stored size, or 25 when none is stored.
     */
    private final JTextField titleSize = new JTextField(
            Constants.SETTINGS.getProperty("style_swimlane_title_size", "25"), 5);

    public DiagramSettingsPanel(PanelContainer panelContainer) {
        super(panelContainer, null);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (int i = 0; i < SWITCHES.length; i++) {
            // A box is ticked only when the stored value, or the default when nothing is stored,
            // is "1". For example, showWarning with nothing stored starts unticked.
            boxes[i] = new JCheckBox(ResourceMap.getString(SWITCHES[i][0] + ".Label.text"),
                    "1".equals(Constants.SETTINGS.getProperty(SWITCHES[i][0], SWITCHES[i][1])));
            panel.add(boxes[i]);
        }
        JPanel size = new JPanel(new BorderLayout());
        size.add(new JLabel(ResourceMap.getString("style_swimlane_title_size.Label.text") + " "), BorderLayout.WEST);
        size.add(titleSize, BorderLayout.EAST);
        panel.add(size);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(panel);
        XMLPanel.validateOnEdit(titleSize, this::validateInput);
    }

    /**
     * Refuses a title size that is not a whole number: the activator reads it as one at start.
     */
    private void validateInput() {
        boolean number = true;
        try {
            // Integer.parseInt accepts a sign, so "-5" passes, while "25px" or an empty field does
            // not.
            Integer.parseInt(titleSize.getText().trim());
        } catch (NumberFormatException e) {
            number = false;
        }
        if (number) {
            getPanelContainer().clearMessage();
        } else {
            getPanelContainer().setErrorMessage(ResourceMap.getString("titleSizeNotNumber.text"));
        }
        getDialog().setHasValidationError(!number);
    }

    @Override
    public void saveObjects() {
        for (int i = 0; i < SWITCHES.length; i++) {
            Constants.SETTINGS.setProperty(SWITCHES[i][0], boxes[i].isSelected() ? "1" : "0");
        }
        String size = titleSize.getText().trim();
        Constants.SETTINGS.setProperty("style_swimlane_title_size", size);
        // Setting the size here lets swimlanes made afterwards use it; the parse relies on
        // validateInput having flagged any non-number.
        mxConstants.DEFAULT_STARTSIZE = Integer.parseInt(size);
    }
}
