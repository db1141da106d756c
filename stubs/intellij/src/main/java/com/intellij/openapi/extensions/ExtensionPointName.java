// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.extensions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An extension point: its extensions are those the META-INF/plugin.xml files on the class path
 * register under its name, one instance each, in the order they are found.
 */
public final class ExtensionPointName<T> {
    private static Map<String, List<Object>> extensions;

    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        return (List<T>) loadPlugins().getOrDefault(name, List.of());
    }

    private static synchronized Map<String, List<Object>> loadPlugins() {
        if (extensions != null) {
            return extensions;
        }
        Map<String, List<Object>> found = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> descriptors = loader.getResources("META-INF/plugin.xml");
            while (descriptors.hasMoreElements()) {
                Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(descriptors.nextElement().toString()).getDocumentElement();
                for (Node list = plugin.getFirstChild(); list != null; list = list.getNextSibling()) {
                    if (!"extensions".equals(list.getNodeName())) {
                        continue;
                    }
                    String ns = ((Element) list).getAttribute("defaultExtensionNs");
                    for (Node ext = list.getFirstChild(); ext != null; ext = ext.getNextSibling()) {
                        if (ext instanceof Element && ((Element) ext).hasAttribute("implementation")) {
                            Object instance = loader.loadClass(((Element) ext).getAttribute("implementation"))
                                    .getConstructor().newInstance();
                            found.computeIfAbsent(ns + "." + ext.getNodeName(), k -> new ArrayList<>()).add(instance);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the plug-ins: " + e, e);
        }
        return extensions = found;
    }
}
