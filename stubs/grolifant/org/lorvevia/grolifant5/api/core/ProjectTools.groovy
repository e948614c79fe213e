/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/** Facts about a project and its place in the build. */
@CompileStatic
class ProjectTools {

    ProjectTools(Project project) {
        this.project = project
    }

    /** Whether the build has more than one project. */
    boolean isMultiProject() {
        !project.rootProject.subprojects.empty
    }

    boolean isRootProject() {
        project == project.rootProject
    }

    Provider<String> getProjectNameProvider() {
        project.provider { -> project.name }
    }

    Provider<String> getVersionProvider() {
        project.provider { -> project.version.toString() }
    }

    private final Project project
}
