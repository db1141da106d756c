// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class VfsUtil {
    /** The file at the URL, or null when there is none; a null URL throws a NullPointerException. */
    public static VirtualFile findFileByURL(URL url) {
        try (InputStream in = url.openStream()) {
            return new VirtualFile(url);
        } catch (IOException e) {
            return null;
        }
    }
}
