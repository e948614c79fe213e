/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer

/** Creates configurations for one role each. */
@CompileStatic
class ConfigurationTools {

    ConfigurationTools(ConfigurationContainer configurations) {
        this.configurations = configurations
    }

    /** A configuration to declare dependencies in, and a resolvable one that extends it. */
    void createLocalRoleFocusedConfiguration(String declarable, String resolvable) {
        final declared = configurations.create(declarable) { Configuration it ->
            it.canBeConsumed = false
            it.canBeResolved = false
        }
        configurations.create(resolvable) { Configuration it ->
            it.canBeConsumed = false
            it.canBeResolved = true
            it.extendsFrom(declared)
        }
    }

    /** A configuration that other projects consume. */
    void createSingleOutgoingConfiguration(String name, boolean visible) {
        configurations.create(name) { Configuration it ->
            it.canBeConsumed = true
            it.canBeResolved = false
            it.visible = visible
        }
    }

    private final ConfigurationContainer configurations
}
