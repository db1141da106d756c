// Stands in for the IntelliJ IDE (a host program no registry serves): only the members that the BPMN plug-in and its example call.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public interface Module {
    Project getProject();
}
