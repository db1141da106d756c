/*
 * A tag-name reference that adds no behavior. Its constructor passes both arguments to the
 * superclass unchanged, and the BPMN XML extension creates it for tag names.
 */
package org.dranovex.bpmn.intellij.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.impl.source.xml.TagNameReference;

public class BPMNTagNameReference extends TagNameReference {
    public BPMNTagNameReference(ASTNode nameElement, boolean startTagFlag) {
        super(nameElement, startTagFlag);
    }
}
