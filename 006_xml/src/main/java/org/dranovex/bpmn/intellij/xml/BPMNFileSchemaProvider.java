/*
 * Resolves XML schemas for BPMN files from a single XSD bundled on the classpath. getSchema
 * requires a module and a BPMN base file. getSchemaFile then maps every namespace URL except the
 * extension namespace to that XSD, finds it in the virtual file system and returns a copy of its
 * PSI file from the module's project.
 */
package org.dranovex.bpmn.intellij.xml;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.xml.XmlSchemaProvider;

import java.net.URL;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dranovex.bpmn.intellij.editor.BPMNFileTypeFactory;

public class BPMNFileSchemaProvider extends XmlSchemaProvider {

    @Override
    public boolean isAvailable(@NotNull XmlFile file) {
        return BPMNFileTypeFactory.isBPMN(file);
    }

    @Nullable
    @Override
    public XmlFile getSchema(@NotNull @NonNls String url, @Nullable Module module, @NotNull PsiFile baseFile) {
        // Without a module there is no project in which to look up the PSI file, so no schema is
        // returned.
        return module!=null && BPMNFileTypeFactory.isBPMN(baseFile)?getSchemaFile(url, module):null;
    }

    private static XmlFile getSchemaFile(@NotNull @NonNls String url, @NotNull Module module) {
        // The extension namespace has no bundled schema
        if (url.equalsIgnoreCase("http://bpmn.sourceforge.net")) {
            return null;
        }
        // Every other URL, including the DI and DC namespaces, resolves to this same schema file.
        URL xsd = BPMNFileSchemaProvider.class.getResource("/org/dranovex/model/bpmn/resources/BPMN20.xsd");
        VirtualFile file = VfsUtil.findFileByURL(xsd);
        // A resource that cannot be mapped to a virtual file ends the lookup with no schema.
        if (file == null) {
            return null;
        }

        PsiFile psiFile = PsiManager.getInstance(module.getProject()).findFile(file);
        return (XmlFile) psiFile.copy();
    }
}
