// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.psi.xml;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface XmlFileNSInfoProvider {
    ExtensionPointName<XmlFileNSInfoProvider> EP_NAME = new ExtensionPointName<>("com.intellij.xml.fileNSInfoProvider");

    /** {prefix, uri} pairs that apply to the file even where it does not declare them, or null. */
    String[][] getDefaultNamespaces(XmlFile file);

    /** Asked when no provider gives defaults and the document has a DOCTYPE: true keeps the DTD from becoming the default namespace. */
    boolean overrideNamespaceFromDocType(XmlFile file);
}
