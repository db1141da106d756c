// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.stub;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An open project: its PsiManager reads each (XML) file once and then hands out the same PSI. */
public class LocalProject implements Project {
    private final Map<String, PsiFile> files = new ConcurrentHashMap<>();
    private final PsiManager psiManager = new PsiManager() {
        @Override
        public PsiFile findFile(VirtualFile file) {
            return files.computeIfAbsent(file.getUrl(), url -> {
                try (InputStream in = file.getInputStream()) {
                    return DomXmlFile.parse(file.getName(), in);
                } catch (IOException e) {
                    return null;
                }
            });
        }
    };

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass == PsiManager.class ? serviceClass.cast(psiManager) : null;
    }
}
