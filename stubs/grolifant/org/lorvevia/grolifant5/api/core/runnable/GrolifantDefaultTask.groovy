/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core.runnable

import groovy.transform.CompileStatic
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.ProviderTools
import org.lorvevia.grolifant5.api.core.services.GrolifantSecurePropertyService

/** Base task that gives access to the helper operations. */
@CompileStatic
class GrolifantDefaultTask extends DefaultTask {

    FileSystemOperations fsOperations() {
        new FileSystemOperations(project)
    }

    ProviderTools providerTools() {
        new ProviderTools(project)
    }

    @Internal
    Provider<GrolifantSecurePropertyService> getGrolifantSecurePropertyService() {
        project.providers.provider { -> new GrolifantSecurePropertyService() }
    }
}
