/*
 * The plugin applied by id 'org.lorvevia.sonatype'. It joins the helpers of
 * SonatypeBuildManagement in the order their comments require: the root extension first, the
 * staging publication (and its signing when a key is given) once the java plugin is applied, then
 * the prepare task and after it the publishing task. POM fields, signing key and credentials are
 * read as Gradle properties.
 */
package org.lorvevia.sonatype

import groovy.transform.CompileStatic
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.publish.maven.MavenPublication
import org.lorvevia.grolifant5.api.core.ProviderTools
import org.lorvevia.grolifant5.api.core.services.GrolifantSecurePropertyService

@CompileStatic
class SonatypePublishingPlugin implements Plugin<Project> {

    public static final String PROPERTY_PREFIX = 'org.lorvevia.sonatype'

    @Override
    void apply(Project project) {
        final ProviderTools providers = new ProviderTools(project)
        SonatypeBuildManagement.createRootPublishingExtension(project)

        project.pluginManager.withPlugin('java') {
            final MavenPublication publication = SonatypeBuildManagement.configureStagingPublication(
                project,
                project.providers.provider { -> project.description },
                property(providers, 'pom.url'),
                property(providers, 'license.name'),
                property(providers, 'license.url'),
                property(providers, 'scm.url')
            )
            final Provider<String> key = property(providers, 'signing.key')
            if (key.present) {
                SonatypeBuildManagement.configureSigning(
                    project, publication, property(providers, 'signing.password'), key
                )
            }
        }

        SonatypeBuildManagement.registerMavenCentralPrepareTask(project)

        final GrolifantSecurePropertyService secrets = new GrolifantSecurePropertyService()
        SonatypeBuildManagement.registerMavenCentralPublishingTask(
            project,
            property(providers, 'username').map { String it -> secrets.pack(it) },
            property(providers, 'password').map { String it -> secrets.pack(it) }
        )
    }

    private static Provider<String> property(ProviderTools providers, String name) {
        providers.gradleProperty("${PROPERTY_PREFIX}.${name}".toString())
    }
}
