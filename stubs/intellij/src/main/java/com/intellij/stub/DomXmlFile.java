// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.stub;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** The PSI of an XML file: the document the JDK's XML parser reads from it. */
public class DomXmlFile implements XmlFile {
    private final String name;
    private final Document dom;
    private final XmlDocument document = new XmlDocument() {
        @Override
        public XmlTag getRootTag() {
            Element root = dom.getDocumentElement();
            // Each call wraps the root element in a new XmlTag, so two calls give tags with the
            // same content but not the same object, unlike IntelliJ, whose PSI tree returns its
            // one root tag while the file is unchanged.
            return root == null ? null : tag(root);
        }

        @Override
        public PsiFile getContainingFile() {
            return DomXmlFile.this;
        }

        @Override
        public PsiElement copy() {
            return DomXmlFile.this.copy().getDocument();
        }
    };

    private DomXmlFile(String name, Document dom) {
        this.name = name;
        this.dom = dom;
    }

    /** Reads the file's text; a DOCTYPE's external DTD is not loaded. */
    public static DomXmlFile parse(String name, InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new DomXmlFile(name, factory.newDocumentBuilder().parse(in));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public XmlDocument getDocument() {
        return document;
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public DomXmlFile copy() {
        return new DomXmlFile(name, (Document) dom.cloneNode(true));
    }

    private static XmlTag tag(Element element) {
        return new XmlTag() {
            @Override
            public String getName() {
                return element.getTagName();
            }

            @Override
            public String getAttributeValue(String qname) {
                return element.hasAttribute(qname) ? element.getAttribute(qname) : null;
            }

            @Override
            public Map<String, String> getLocalNamespaceDeclarations() {
                Map<String, String> declarations = new LinkedHashMap<>();
                NamedNodeMap attributes = element.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    String qname = attribute.getNodeName();
                    if (qname.equals("xmlns") || qname.startsWith("xmlns:")) {
                        declarations.put(qname.substring(Math.min(qname.length(), 6)), attribute.getNodeValue());
                    }
                }
                return declarations;
            }
        };
    }
}
