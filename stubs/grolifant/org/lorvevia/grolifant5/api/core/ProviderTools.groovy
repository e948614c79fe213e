/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/** Lazy lookups of properties. */
@CompileStatic
class ProviderTools {

    ProviderTools(Project project) {
        this.project = project
        this.providers = project.providers
    }

    /**
     * A Gradle property (gradle.properties, -P), else the project property of that name, which is
     * where a host such as Gradle's ProjectBuilder takes them.
     */
    Provider<String> gradleProperty(String name) {
        providers.gradleProperty(name).orElse(providers.provider { -> project.findProperty(name)?.toString() })
    }

    /** A Gradle property, else a system property, else an environment variable (a.b-c → A_B_C). */
    Provider<String> resolveProperty(String name) {
        gradleProperty(name)
            .orElse(providers.systemProperty(name))
            .orElse(providers.environmentVariable(name.toUpperCase(Locale.US).replaceAll(/[.-]/, '_')))
    }

    private final Project project
    private final ProviderFactory providers
}
