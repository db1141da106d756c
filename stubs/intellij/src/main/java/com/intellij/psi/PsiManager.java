// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class PsiManager {
    public static PsiManager getInstance(Project project) {
        return project.getService(PsiManager.class);
    }

    /** The PSI the project holds for the file, or null when it cannot be read. */
    public abstract PsiFile findFile(VirtualFile file);
}
