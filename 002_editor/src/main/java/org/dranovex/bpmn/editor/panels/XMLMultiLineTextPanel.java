package org.dranovex.bpmn.editor.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.model.XMLElement;
import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * A titled JavaScript editor of an element's text (an expression), with the completion of the
 * language support registered for JavaScript. Each edit runs the validation of the panels added
 * with {@link #addValidation(XMLPanel)}.
 */
public class XMLMultiLineTextPanel extends XMLPanel {

    private static final long serialVersionUID = 1L;

    /** The client property of the text area that holds the edited element. */
    public static final String OWNER = "owner";

    private final RSyntaxTextArea textArea = new RSyntaxTextArea();
    private final List<XMLPanel> validations = new ArrayList<XMLPanel>();
    private Object data;

    public XMLMultiLineTextPanel(PanelContainer panelContainer, XMLElement owner, String name, int width,
            int height) {
        super(panelContainer, owner);
        textArea.setText(owner.toValue());
        textArea.putClientProperty(OWNER, owner);
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        LanguageSupportFactory.get().register(textArea);
        validateOnEdit(textArea, this::validateInput);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(width, height));
        add(scrollPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createTitledBorder(ResourceMap.getString(name + ".Label.text")));
    }

    /**
     * The panel's validation runs on every edit of the text.
     */
    public void addValidation(XMLPanel panel) {
        validations.add(panel);
    }

    @Override
    public void validateInput() {
        for (XMLPanel panel : validations) {
            panel.validateInput();
        }
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    /**
     * The element that the expression's child path leads to, if a validation set one.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public void saveObjects() {
        saveValue(getOwner(), getText());
    }
}
