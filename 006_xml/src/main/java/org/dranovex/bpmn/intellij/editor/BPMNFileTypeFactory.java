package org.dranovex.bpmn.intellij.editor;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Opens .bpmn files as XML (.bpmn20.xml files already are) and tells BPMN files from other XML files.
 */
public class BPMNFileTypeFactory extends FileTypeFactory {

    static final private String BPMN_MODEL = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        consumer.consume(consumer.getStandardFileTypeByName("XML"), "bpmn");
    }

    /**
     * A file is BPMN when its name ends with .bpmn or .bpmn20.xml, or when it is XML whose root element
     * is in the BPMN model namespace. The namespace is read from the root tag's own xmlns attribute,
     * not asked of the IDE, whose namespace lookup would come back here.
     */
    public static boolean isBPMN(PsiFile file) {
        if (file == null)
            return false;
        String name = file.getName() == null ? "" : file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".bpmn") || name.endsWith(".bpmn20.xml"))
            return true;
        XmlDocument document = file instanceof XmlFile ? ((XmlFile) file).getDocument() : null;
        XmlTag root = document == null ? null : document.getRootTag();
        if (root == null)
            return false;
        int colon = root.getName().indexOf(':');
        return BPMN_MODEL.equals(root.getAttributeValue(colon < 0 ? "xmlns" : "xmlns:" + root.getName().substring(0, colon)));
    }
}
