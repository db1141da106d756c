// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A file of the IDE's virtual file system; here any file a URL points at (file: or jar:). */
public class VirtualFile {
    private final URL url;

    VirtualFile(URL url) {
        this.url = url;
    }

    public String getName() {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getUrl() {
        return url.toString();
    }

    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }
}
