package org.dranovex.bpmn.editor.panels.ls;

import org.fife.rsta.ac.AbstractLanguageSupport;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The language support of the editor's expressions (registered for JavaScript): it completes the
 * names of the data elements that an expression can use.
 */
public class XMLLanguageSupport extends AbstractLanguageSupport {

    private final XMLCompletionProvider provider = new XMLCompletionProvider();

    public XMLLanguageSupport() {
        setAutoActivationEnabled(true);
    }

    public XMLCompletionProvider getProvider() {
        return provider;
    }

    public void install(RSyntaxTextArea textArea) {
        AutoCompletion ac = createAutoCompletion(provider);
        ac.install(textArea);
        installImpl(textArea, ac);
    }

    public void uninstall(RSyntaxTextArea textArea) {
        uninstallImpl(textArea);
    }
}
