// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.xml.util;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlFileNSInfoProvider;

public class XmlUtil {
    /** The first well-formed answer of the registered namespace providers, or null. */
    public static String[][] getDefaultNamespaces(XmlDocument document) {
        PsiFile file = document.getContainingFile();
        if (document.getRootTag() == null || !(file instanceof XmlFile)) {
            return null;
        }
        providers:
        for (XmlFileNSInfoProvider provider : XmlFileNSInfoProvider.EP_NAME.getExtensionList()) {
            String[][] pairs = provider.getDefaultNamespaces((XmlFile) file);
            if (pairs == null || pairs.length == 0) {
                continue;
            }
            for (String[] pair : pairs) {
                if (pair == null || pair.length != 2 || pair[0] == null || pair[1] == null) {
                    continue providers;
                }
            }
            return pairs;
        }
        return null;
    }
}
