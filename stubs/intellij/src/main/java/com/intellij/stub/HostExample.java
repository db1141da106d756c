// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.stub;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlExtension;
import com.intellij.xml.XmlSchemaProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the IDE for the plug-ins on the class path: opens each file named on the command line as the
 * registered file types say, and prints what the plug-ins' XML extensions answer for it.
 */
public class HostExample {
    public static void main(String[] args) throws IOException {
        FileType xml = () -> "XML";
        Map<String, FileType> types = new HashMap<>(Map.of("xml", xml));
        for (FileTypeFactory factory : FileTypeFactory.FILE_TYPE_FACTORY_EP.getExtensionList()) {
            factory.createFileTypes(new FileTypeConsumer() {
                @Override
                public void consume(FileType fileType, String semicolonDelimitedExtensions) {
                    for (String extension : semicolonDelimitedExtensions.split(";")) {
                        types.put(extension, fileType);
                    }
                }

                @Override
                public FileType getStandardFileTypeByName(String name) {
                    // Only the XML type is known by name here, and any other name gives null,
                    // unlike IntelliJ's consumer, which also resolves the IDE's other standard
                    // file types by their names.
                    return xml.getName().equals(name) ? xml : null;
                }
            });
        }
        Project project = new LocalProject();
        Module module = () -> project;
        for (String arg : args) {
            Path path = Path.of(arg);
            String name = path.getFileName().toString();
            FileType type = types.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            System.out.println(name + ": file type " + (type == null ? "none, not opened" : type.getName()));
            if (type != xml) {
                continue;
            }
            XmlFile file;
            try (InputStream in = Files.newInputStream(path)) {
                file = DomXmlFile.parse(name, in);
            }
            XmlExtension extension = XmlExtension.getExtension(file);
            System.out.println("  xml extension: " + extension.getClass().getName());
            XmlTag root = file.getDocument().getRootTag();
            Map<String, String> namespaces = new LinkedHashMap<>(root.getLocalNamespaceDeclarations());
            String[][] defaults = extension.getNamespacesFromDocument(file.getDocument(), !namespaces.isEmpty());
            System.out.println("  default namespaces:" + (defaults == null ? " none" : ""));
            for (String[] pair : defaults == null ? new String[0][] : defaults) {
                System.out.println("    \"" + pair[0] + "\" = " + pair[1]);
                namespaces.putIfAbsent(pair[0], pair[1]);
            }
            for (String namespace : new LinkedHashSet<>(namespaces.values())) {
                XmlFile schema = XmlSchemaProvider.findSchema(namespace, module, file);
                System.out.println("  schema for " + namespace + ": " + (schema == null ? "none" : schema.getName()
                        + " (targetNamespace " + schema.getDocument().getRootTag().getAttributeValue("targetNamespace") + ")"));
            }
            TagNameReference reference = extension.createTagNameReference(root::getName, true);
            System.out.println("  reference of the tag name <" + reference.getNameElement().getText() + ">: "
                    + reference.getClass().getName());
        }
    }
}
