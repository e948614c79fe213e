/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project

/** Operations that stay usable after configuration. */
@CompileStatic
class ConfigCacheSafeOperations {

    static ConfigCacheSafeOperations from(Project project) {
        new ConfigCacheSafeOperations(project)
    }

    ProjectTools projectTools() {
        new ProjectTools(project)
    }

    FileSystemOperations fsOperations() {
        new FileSystemOperations(project)
    }

    private ConfigCacheSafeOperations(Project project) {
        this.project = project
    }

    private final Project project
}
