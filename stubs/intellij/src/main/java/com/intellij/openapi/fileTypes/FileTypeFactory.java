// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class FileTypeFactory {
    public static final ExtensionPointName<FileTypeFactory> FILE_TYPE_FACTORY_EP = new ExtensionPointName<>("com.intellij.fileTypeFactory");

    public abstract void createFileTypes(FileTypeConsumer consumer);
}
