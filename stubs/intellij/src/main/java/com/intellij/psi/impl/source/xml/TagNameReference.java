// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;

/** The reference of a tag's name token, resolved by the IDE against the tag's schema. */
public class TagNameReference {
    private final ASTNode nameElement;

    public TagNameReference(ASTNode nameElement, boolean startTagFlag) {
        this.nameElement = nameElement;
    }

    public ASTNode getNameElement() {
        return nameElement;
    }
}
