/*
 * Tests the BPMN support for the IDE: the file type factory, how files are recognised, which XML
 * extension the IDE picks, and the namespaces, schemas and tag references that BPMN files get.
 * Every test builds its files in memory through DomXmlFile.parse, so a file's name and text alone
 * decide how it is treated. Each recognition case is checked twice, once for a BPMN file and once
 * for an ordinary XML file.
 */
package org.dranovex.bpmn.intellij;

import static org.junit.Assert.*;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.stub.DomXmlFile;
import com.intellij.stub.LocalProject;
import com.intellij.xml.DefaultXmlExtension;
import com.intellij.xml.XmlExtension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dranovex.bpmn.intellij.editor.BPMNFileTypeFactory;
import org.dranovex.bpmn.intellij.xml.BPMNFileNSInfoProvider;
import org.dranovex.bpmn.intellij.xml.BPMNFileSchemaProvider;
import org.dranovex.bpmn.intellij.xml.BPMNTagNameReference;
import org.junit.Test;

public class BPMNPluginTest {

    static final String MODEL = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    /**
     * The root element has no prefix and declares no default namespace, only a prefixed one, so
     * this text counts as BPMN only through a .bpmn or .bpmn20.xml file name.
     */
    static final String BPMN = "<definitions xmlns:dranovex=\"http://bpmn.sourceforge.net\"><process id=\"p\"/></definitions>";
    static final String OTHER = "<catalog xmlns=\"http://example.org/catalog\"/>";

    /**
     * Parses the text from its UTF-8 bytes under the given name; the name's suffix is what isBPMN
     * checks first.
     */
    static XmlFile file(String name, String text) throws IOException {
        return DomXmlFile.parse(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void recognisesBPMNFiles() throws IOException {
        Map<String, String> types = new HashMap<>();
        // A stub consumer records each extension against the name of the file type it was given,
        // and hands back a FileType whose name is the name asked for, so the map shows which
        // standard type the factory requested.
        new BPMNFileTypeFactory().createFileTypes(new FileTypeConsumer() {
            public void consume(FileType fileType, String extensions) {
                types.put(extensions, fileType.getName());
            }

            public FileType getStandardFileTypeByName(String name) {
                return () -> name;
            }
        });
        // Exactly one registration: the bpmn extension mapped to the standard XML type.
        assertEquals(Map.of("bpmn", "XML"), types);

        assertTrue(BPMNFileTypeFactory.isBPMN(file("order.bpmn", BPMN)));
        // The name is lower-cased with Locale.ROOT before the suffix check, so "Order.BPMN20.XML"
        // matches ".bpmn20.xml".
        assertTrue(BPMNFileTypeFactory.isBPMN(file("Order.BPMN20.XML", BPMN)));
        // The name matches neither suffix, so the root decides: "bpmn:definitions" has its colon
        // at index 4, so the prefix is "bpmn", and xmlns:bpmn holds the model namespace, which
        // gives true.
        assertTrue(BPMNFileTypeFactory.isBPMN(file("camunda.xml", "<bpmn:definitions xmlns:bpmn=\"" + MODEL + "\"/>")));
        // An unprefixed root is looked up through its plain xmlns attribute, which here holds a
        // different namespace.
        assertFalse(BPMNFileTypeFactory.isBPMN(file("catalog.xml", OTHER)));
        // "bpmn.xml" ends in neither suffix, and the unprefixed root has no xmlns attribute, so
        // the lookup returns null and the result is false.
        assertFalse(BPMNFileTypeFactory.isBPMN(file("bpmn.xml", BPMN)));
        assertFalse(BPMNFileTypeFactory.isBPMN(null));
        // plugin.xml registers the extension: the IDE picks it for BPMN files only
        assertEquals("BPMNFileExtension", XmlExtension.getExtension(file("order.bpmn", BPMN)).getClass().getSimpleName());
        // An ordinary XML file falls back to the IDE's default extension object, the same instance
        // each time.
        assertSame(DefaultXmlExtension.DEFAULT_EXTENSION, XmlExtension.getExtension(file("catalog.xml", OTHER)));
    }

    @Test
    public void defaultNamespacesOfBPMNFiles() throws IOException {
        // The DOCTYPE gives a system id, so the assertion below that the provider does not
        // override the namespace from the doctype is actually tested against a file that has one.
        XmlFile bpmn = file("order.bpmn", "<!DOCTYPE definitions SYSTEM \"http://example.org/bpmn.dtd\">" + BPMN);
        // the root declares a namespace: the defaults still apply
        String[][] namespaces = XmlExtension.getExtension(bpmn).getNamespacesFromDocument(bpmn.getDocument(), true);
        // Seven prefix and namespace pairs: the first maps the empty prefix to the model
        // namespace, and the last is the prefix the root declares itself.
        assertEquals(7, namespaces.length);
        assertArrayEquals(new String[]{"", MODEL}, namespaces[0]);
        assertArrayEquals(new String[]{"dranovex", "http://bpmn.sourceforge.net"}, namespaces[6]);
        BPMNFileNSInfoProvider provider = new BPMNFileNSInfoProvider();
        assertFalse(provider.overrideNamespaceFromDocType(bpmn));
        // A file that is not BPMN gets no default namespaces at all.
        assertNull(provider.getDefaultNamespaces(file("catalog.xml", OTHER)));
    }

    @Test
    public void schemaOfBPMNNamespacesIsACopyOfTheBundledXSD() throws IOException {
        Project project = new LocalProject();
        // Module is given as a lambda whose single method returns the project, which is all the
        // schema provider needs from it here.
        Module module = () -> project;
        XmlFile bpmn = file("order.bpmn", BPMN);
        BPMNFileSchemaProvider provider = new BPMNFileSchemaProvider();

        XmlFile schema = provider.getSchema(MODEL, module, bpmn);
        // The schema is named after the bundled XSD and targets the model namespace.
        assertEquals("BPMN20.xsd", schema.getName());
        assertEquals(MODEL, schema.getDocument().getRootTag().getAttributeValue("targetNamespace"));
        XmlFile managed = (XmlFile) PsiManager.getInstance(project).findFile(VfsUtil.findFileByURL(
                BPMNFileSchemaProvider.class.getResource("/org/dranovex/model/bpmn/resources/BPMN20.xsd")));
        // It is a separate object from the IDE's PSI file for the bundled resource, so it is a
        // copy and not the managed file itself.
        assertNotSame(managed, schema);
        // The DI namespace also gets a schema, but a different object from the one for the model
        // namespace.
        assertNotSame(schema, provider.getSchema("http://www.omg.org/spec/BPMN/20100524/DI", module, bpmn));

        // A namespace outside BPMN, a null module, or a file that is not BPMN each yield null.
        assertNull(provider.getSchema("http://bpmn.sourceforge.net", module, bpmn));
        assertNull(provider.getSchema(MODEL, null, bpmn));
        assertNull(provider.getSchema(MODEL, module, file("catalog.xml", OTHER)));
    }

    @Test
    public void tagNamesOfBPMNFilesGetBPMNTagNameReference() throws IOException {
        // The tag is a lambda that supplies only its name; the test checks that only BPMN files
        // get the BPMN reference type.
        assertTrue(XmlExtension.getExtension(file("order.bpmn", BPMN)).createTagNameReference(() -> "definitions", true)
                instanceof BPMNTagNameReference);
        assertFalse(XmlExtension.getExtension(file("catalog.xml", OTHER)).createTagNameReference(() -> "catalog", true)
                instanceof BPMNTagNameReference);
    }
}
