/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/** Lazy lookups of properties. */
@CompileStatic
class ProviderTools {

    ProviderTools(ProviderFactory providers) {
        this.providers = providers
    }

    Provider<String> gradleProperty(String name) {
        providers.gradleProperty(name)
    }

    /** A Gradle property, else a system property, else an environment variable (a.b-c → A_B_C). */
    Provider<String> resolveProperty(String name) {
        gradleProperty(name)
            .orElse(providers.systemProperty(name))
            .orElse(providers.environmentVariable(name.toUpperCase(Locale.US).replaceAll(/[.-]/, '_')))
    }

    private final ProviderFactory providers
}
