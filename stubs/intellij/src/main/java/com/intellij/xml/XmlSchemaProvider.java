// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.xml;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

public abstract class XmlSchemaProvider {
    public static final ExtensionPointName<XmlSchemaProvider> EP_NAME = new ExtensionPointName<>("com.intellij.xml.schemaProvider");

    /** The first schema a provider available for the file gives for the namespace, or null. */
    public static XmlFile findSchema(String namespace, Module module, PsiFile file) {
        for (XmlSchemaProvider provider : EP_NAME.getExtensionList()) {
            if (file instanceof XmlFile && !provider.isAvailable((XmlFile) file)) {
                continue;
            }
            XmlFile schema = provider.getSchema(namespace, module, file);
            if (schema != null) {
                return schema;
            }
        }
        return null;
    }

    public abstract XmlFile getSchema(String url, Module module, PsiFile baseFile);

    public boolean isAvailable(XmlFile file) {
        return false;
    }
}
