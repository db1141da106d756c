// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.xml;

import com.intellij.psi.PsiFile;

public class DefaultXmlExtension extends XmlExtension {
    public static final XmlExtension DEFAULT_EXTENSION = new DefaultXmlExtension();

    @Override
    public boolean isAvailable(PsiFile file) {
        return true;
    }
}
