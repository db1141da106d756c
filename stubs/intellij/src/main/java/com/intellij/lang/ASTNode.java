// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.lang;

/** A node of the syntax tree; here only the text of a tag's name token. */
public interface ASTNode {
    String getText();
}
