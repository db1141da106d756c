// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.psi.xml;

import java.util.Map;

public interface XmlTag {
    String getName();

    /** The raw value of the attribute with this qualified name, or null. */
    String getAttributeValue(String qname);

    /** The xmlns declarations of this tag: prefix ("" for the default namespace) to URI. */
    Map<String, String> getLocalNamespaceDeclarations();
}
