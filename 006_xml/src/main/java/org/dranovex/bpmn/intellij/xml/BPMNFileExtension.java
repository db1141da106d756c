/*
 * Connects BPMN files to the IDE's XML support. The extension applies only to files the type
 * factory recognizes as BPMN, builds tag-name references of the BPMN reference type, and takes
 * namespaces from the default lookup.
 */
package org.dranovex.bpmn.intellij.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.xml.DefaultXmlExtension;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.Nullable;
import org.dranovex.bpmn.intellij.editor.BPMNFileTypeFactory;

public class BPMNFileExtension extends DefaultXmlExtension {

    @Override
    public boolean isAvailable(PsiFile file) {
        return BPMNFileTypeFactory.isBPMN(file);
    }

    @Override
    public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
        return new BPMNTagNameReference(nameElement, startTagFlag);
    }

    @Nullable
    @Override
    public String[][] getNamespacesFromDocument(XmlDocument parent, boolean declarationsExist) {
        // declarationsExist is ignored, so namespaces declared in the document never take the
        // place of the defaults returned here.
        return XmlUtil.getDefaultNamespaces(parent);
    }
}
