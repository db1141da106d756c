/*
 * Builds a table model from the decision's decisionTable element. Input and output elements become
 * columns in document order, and each rule becomes a row of its entry texts. The children helper
 * does the element lookup for each of these steps. The constructor also hooks the dialog's option
 * button to a save chooser, which calls saveImage to paint the panel into an image.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * A read-only view of a DMN decision: its decision table, one column per input and output and one
 * row per rule. The dialog's option button saves the view as a PNG image.
 */
public class DecisionPreviewPanel extends Panel {

    private static final long serialVersionUID = 1L;

    public DecisionPreviewPanel(PanelContainer panelContainer, XMLComplexElement decision) {
        super(panelContainer, decision);
        XMLComplexElement table = decision.optional("decisionTable");
        // Every cell is locked, so the preview cannot be edited.
        DefaultTableModel model = new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (XMLComplexElement input : children(table, "input")) {
            // An input without a label is headed by its input expression's text, and an output
            // without one by its name.
            model.addColumn(input.attr("label").isEmpty() ? input.optional("inputExpression").text("text")
                    : input.attr("label"));
        }
        for (XMLComplexElement output : children(table, "output")) {
            model.addColumn(output.attr("label").isEmpty() ? output.attr("name") : output.attr("label"));
        }
        for (XMLComplexElement rule : children(table, "rule")) {
            List<String> row = new ArrayList<String>();
            // A null name takes every complex child, and only those whose name ends in Entry are
            // kept. So a rule with two input entries and one output entry gives a row of three
            // texts, in the order the entries appear.
            for (XMLComplexElement entry : children(rule, null)) {
                if (entry.toName().endsWith("Entry")) {
                    row.add(entry.text("text"));
                }
            }
            model.addRow(row.toArray());
        }
        JTable view = new JTable(model);
        add(view.getTableHeader(), BorderLayout.NORTH);
        add(view, BorderLayout.CENTER);
        // The border title is the decision's name, or its id when the name is empty.
        setBorder(BorderFactory.createTitledBorder(decision.attr("name").isEmpty() ? decision.attr("id")
                : decision.attr("name")));
        // The white background is also what the saved image shows behind the table.
        setBackground(Color.WHITE);
        getDialog().getOptionButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
                if (chooser.showSaveDialog(DecisionPreviewPanel.this) == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    // A file name with no dot gets .png appended, e.g. table becomes table.png,
                    // while report.v2 is saved as chosen.
                    saveImage(file.getName().contains(".") ? file : new File(file.getPath() + ".png"));
                }
            }
        });
    }

    /**
     * Collects the complex children of parent whose element name equals name, or all of them when
     * name is null, in document order. Simple children are skipped.
     */
    private static List<XMLComplexElement> children(XMLComplexElement parent, String name) {
        List<XMLComplexElement> list = new ArrayList<XMLComplexElement>();
        for (XMLElement child : parent.getXMLElements()) {
            if (child instanceof XMLComplexElement && (name == null || child.toName().equals(name))) {
                list.add((XMLComplexElement) child);
            }
        }
        return list;
    }

    /**
     * Writes the view as a PNG image.
     */
    void saveImage(File file) {
        // The image takes the panel's current size, so it holds what the panel shows at the moment
        // of saving.
        BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        paint(g);
        g.dispose();
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            // A failed write is only printed; the chooser has already closed by then.
            e.printStackTrace();
        }
    }
}
