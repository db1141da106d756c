// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.fileTypes;

public abstract class FileTypeConsumer {
    /** Opens files with these extensions (separated by ';') as the given type. */
    public abstract void consume(FileType fileType, String semicolonDelimitedExtensions);

    public abstract FileType getStandardFileTypeByName(String name);
}
