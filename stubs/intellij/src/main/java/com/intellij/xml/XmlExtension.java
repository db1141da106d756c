// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.xml.util.XmlUtil;

public abstract class XmlExtension {
    public static final ExtensionPointName<XmlExtension> EP_NAME = new ExtensionPointName<>("com.intellij.xml.xmlExtension");

    /** The first registered extension available for the file, else the default one. */
    public static XmlExtension getExtension(PsiFile file) {
        for (XmlExtension extension : EP_NAME.getExtensionList()) {
            if (extension.isAvailable(file)) {
                return extension;
            }
        }
        return DefaultXmlExtension.DEFAULT_EXTENSION;
    }

    public abstract boolean isAvailable(PsiFile file);

    public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
        return new TagNameReference(nameElement, startTagFlag);
    }

    /** {prefix, uri} pairs the IDE adds to the root tag's namespaces (those the document declares stay). */
    public String[][] getNamespacesFromDocument(XmlDocument parent, boolean declarationsExist) {
        return declarationsExist ? null : XmlUtil.getDefaultNamespaces(parent);
    }
}
