// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.fileTypes;

public interface FileType {
    String getName();
}
