/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project

/** Operations that are only used while a project is configured. */
@CompileStatic
class ConfigurationPhaseOperations {

    static ConfigurationPhaseOperations from(Project project) {
        new ConfigurationPhaseOperations(project)
    }

    ConfigurationTools configurationTools() {
        new ConfigurationTools(project.configurations)
    }

    TaskTools taskTools() {
        new TaskTools(project.tasks)
    }

    private ConfigurationPhaseOperations(Project project) {
        this.project = project
    }

    private final Project project
}
