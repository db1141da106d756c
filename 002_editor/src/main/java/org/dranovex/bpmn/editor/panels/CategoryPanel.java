/*
 * Lists the category folders the palette reports and lets the user pick one to rename or several
 * to remove, depending on the remove flag fixed at construction. Each selection change reruns
 * validateInput, which sets the container's warning and the dialog's validation error flag.
 * saveObjects acts on the selected names under the artifacts folder and then has the palette
 * reload, so it shows the change.
 */
package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.editor.views.Palette;
import org.dranovex.graph.util.Constants;

/**
 * Renames one of the custom artifact categories (the folders under the artifacts folder), or
 * removes the chosen ones with their artifacts; the artifacts palette then shows the result.
 */
public class CategoryPanel extends Panel {

    private static final long serialVersionUID = 1L;

    private final Palette palette;
    private final boolean remove;
    private final JList<String> categories;
    private final JTextField newName = new JTextField(20);

    public CategoryPanel(PanelContainer panelContainer, Palette palette, boolean remove) {
        super(panelContainer, palette);
        this.palette = palette;
        this.remove = remove;
        List<String> names = new ArrayList<String>();
        for (File folder : palette.folders()) {
            names.add(folder.getName());
        }
        categories = new JList<String>(names.toArray(new String[0]));
        // Renaming acts on a single folder, so only removal allows a multiple selection.
        categories.setSelectionMode(remove ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        categories.setVisibleRowCount(8);
        add(new JScrollPane(categories), BorderLayout.CENTER);
        categories.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                validateInput();
            }
        });
        // The name field is shown only for renaming; in remove mode it stays empty and is never
        // checked.
        if (!remove) {
            JPanel name = new JPanel(new BorderLayout());
            name.add(new JLabel(ResourceMap.getString("newName.Label.text") + " "), BorderLayout.WEST);
            name.add(newName, BorderLayout.CENTER);
            add(name, BorderLayout.SOUTH);
            XMLPanel.validateOnEdit(newName, this::validateInput);
        }
        // Runs once before any input, so the page opens with the select warning and a validation
        // error until a category is chosen.
        validateInput();
    }

    /**
     * A category must be chosen; a new name must be given that no category has.
     */
    private void validateInput() {
        String error = null;
        String name = newName.getText().trim();
        if (categories.isSelectionEmpty()) {
            error = "selectCategory.text";
        } else if (!remove && (name.isEmpty() || name.contains(File.separator))) {
            error = "enterCategoryName.text";
        } else if (!remove && new File(Constants.DRANOVEX_ARTIFACTS_DIR, name).exists()) {
            error = "categoryExists.text";
        }
        if (error == null) {
            getPanelContainer().clearMessage();
        } else {
            getPanelContainer().setWarningMessage(ResourceMap.getString(error));
        }
        getDialog().setHasValidationError(error != null);
    }

    @Override
    public void saveObjects() {
        for (String category : categories.getSelectedValuesList()) {
            File folder = new File(Constants.DRANOVEX_ARTIFACTS_DIR, category);
            if (!remove) {
                // The target is the trimmed text, the same value that validateInput checked.
                folder.renameTo(new File(Constants.DRANOVEX_ARTIFACTS_DIR, newName.getText().trim()));
                continue;
            }
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                // Sorting the walked paths in reverse puts every entry before the folder that
                // holds it, e.g. cat/a.png before cat, so each folder is already empty when its
                // delete runs.
                paths.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // A failed walk is printed, and the loop goes on with the next category.
                e.printStackTrace();
            }
        }
        palette.reload();
    }
}
