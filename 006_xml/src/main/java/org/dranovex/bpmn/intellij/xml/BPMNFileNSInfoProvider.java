/*
 * Supplies a fixed table of default namespace prefixes for BPMN files, with the empty prefix bound
 * to the BPMN model namespace; for other XML files it returns null.
 */
package org.dranovex.bpmn.intellij.xml;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlFileNSInfoProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dranovex.bpmn.intellij.editor.BPMNFileTypeFactory;

public class BPMNFileNSInfoProvider implements XmlFileNSInfoProvider {

    /**
     * Each row is {prefix, URI}. The same array instance is handed to every caller.
     */
    static final private String[][] NAMESPACES = {
            {"", "http://www.omg.org/spec/BPMN/20100524/MODEL"},
            {"bpmndi", "http://www.omg.org/spec/BPMN/20100524/DI"},
            {"di", "http://www.omg.org/spec/DD/20100524/DI"},
            {"dc", "http://www.omg.org/spec/DD/20100524/DC"},
            {"xsi", "http://www.w3.org/2001/XMLSchema-instance"},
            {"xsd", "http://www.w3.org/2001/XMLSchema"},
            {"dranovex", "http://bpmn.sourceforge.net"}
    };

    @Override
    @Nullable
    public String[][] getDefaultNamespaces(@NotNull XmlFile file) {
        if (BPMNFileTypeFactory.isBPMN(file))
            return NAMESPACES;
        // Null signals that this provider has no default namespaces for files that are not BPMN.
        return null;
    }

    @Override
    public boolean overrideNamespaceFromDocType(@NotNull XmlFile file) {
        return false;
    }
}
