/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DeleteSpec
import org.gradle.api.tasks.WorkResult

/** File operations of a project. */
@CompileStatic
class FileSystemOperations {

    FileSystemOperations(Project project) {
        this.project = project
    }

    WorkResult delete(Action<? super DeleteSpec> action) {
        project.delete(action)
    }

    ConfigurableFileCollection emptyFileCollection() {
        project.objects.fileCollection()
    }

    /** Loads a properties file from the class path; a missing resource is an error. */
    Properties loadPropertiesFromResource(String resourcePath, ClassLoader classLoader) {
        final InputStream stream = classLoader.getResourceAsStream(resourcePath)
        if (stream == null) {
            throw new FileNotFoundException("Resource ${resourcePath} not found")
        }
        final Properties props = new Properties()
        stream.withCloseable { props.load(it) }
        props
    }

    private final Project project
}
