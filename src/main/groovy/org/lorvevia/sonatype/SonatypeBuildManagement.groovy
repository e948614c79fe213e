/*
 * Prepares Gradle projects for Maven Central publishing through Sonatype: a Maven publication is
 * staged into a Maven repository inside the build directory, optionally signed, and the root
 * project zips the staged files and registers a task that uploads that zip. In multi-project
 * builds each non-root subproject exposes its staging directory on an outgoing configuration, and
 * the root gathers these through an incoming configuration whose resolvable counterpart feeds the
 * zip task. The prepare task must be registered before the publishing task, because the publishing
 * task looks it up by name. In a multi-project root, the root configurations must exist before the
 * prepare task is realised.
 */
package org.lorvevia.sonatype

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.component.SoftwareComponentContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.bundling.ZipEntryCompression
import org.gradle.plugins.signing.SigningExtension
import org.gradle.plugins.signing.SigningPlugin
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.ConfigurationTools
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.ProjectTools
import org.lorvevia.grolifant5.api.core.SimpleSecureString
import org.lorvevia.ysf.projects.core.internal.documentation.ProjectUtils

/**
 * Responsible for setting all the relevant configurations flags, publications as well as create
 * the relevant task for working with Sonatype in general.
 *
 */
@CompileStatic
class SonatypeBuildManagement {

    public static final String STAGING_PUBLICATION_NAME = 'mavenCentral'
    /**
     * Evaluates to 'prepareMavenCentralPublishing'; the publishing task looks the zip task up by
     * this name.
     */
    public static final String PREPARE_TASK_NAME = "prepare${STAGING_PUBLICATION_NAME.capitalize()}Publishing"
    public static final String PUBLISH_TASK_NAME = "publishAndReleaseTo${STAGING_PUBLICATION_NAME.capitalize()}"
    public static final String STAGING_REPO_NAME = 'sonatypeStaging'
    public static final String LOCAL_STAGING_SUBDIR = "sonatype/publishing/${STAGING_PUBLICATION_NAME}"
    public static final String LOCAL_PUB_SUBDIR = "sonatype/publications/${STAGING_PUBLICATION_NAME}"
    public static final String PRE_UPLOAD_ARTIFACT_DIR = "sonatype/packaged/${STAGING_PUBLICATION_NAME}"
    public static final String OUTGOING_CONFIGURATION = STAGING_PUBLICATION_NAME
    public static final String INCOMING_CONFIGURATION = "${STAGING_PUBLICATION_NAME}FromSubprojects"
    public static final String RESOLVED_CONFIGURATION = "${STAGING_PUBLICATION_NAME}Resolved"
    /**
     * Evaluates to 'publishMavenCentralPublicationToSonatypeStagingRepository', the name
     * maven-publish gives the task that publishes this publication to the staging repository
     * declared below.
     */
    public static final String STAGING_PUBLISH_TASK = "publish${STAGING_PUBLICATION_NAME.capitalize()}PublicationTo${STAGING_REPO_NAME.capitalize()}Repository"
    public static final String SONATYPE_TASK_GROUP = 'sonatype'
    public static final String DISABLE_PUSH_TO_SONATYPE_PROPERTY = 'org.lorvevia.sonatype.push.disabled'
    public static final String DISABLE_RELEASE_TO_SONATYPE_PROPERTY = 'org.lorvevia.sonatype.release.disabled'
    public static final String HTTPBUILDER_CONFIGURATION = '$$$sonatypeHttpBuilder$$$'
    /**
     * The resolvable partner of the configuration above, formed by appending 'Resolved' to its
     * name.
     */
    public static final String HTTPBUILDER_CONFIGURATION_RESOLVED = "${HTTPBUILDER_CONFIGURATION}Resolved"

    /**
     * Classpath resource whose properties supply the library versions used when the publishing
     * task's classpath is declared.
     */
    public static final String VERSIONS_RESOURCE = "${ProjectUtils.RESOURCES_PREFIX}/sonatype/sonatype-versions.properties"

    /** The location where all files will be placed before being pushed into staging.
     *
     * @param project
     * @return Local directory where all files for pushing to staging will be placed.
     */
    static Provider<Directory> putStagingFilesHere(final Project project) {
        // Mapped lazily, so a later change to the build directory is still followed; with the
        // default layout this gives build/sonatype/publications/mavenCentral.
        project.layout.buildDirectory.map { it.dir(LOCAL_PUB_SUBDIR) }
    }

    /** Create the publication for staging artifacts.
     *
     * @param project
     * @param projectDescription
     * @param projectUrl
     * @param licenseType
     * @param licenseUrl
     * @param scmUrl
     * @return The created Publication.
     */
    static MavenPublication configureStagingPublication(
        final Project project,
        final Provider<String> projectDescription,
        final Provider<String> projectUrl,
        final Provider<String> licenseType,
        final Provider<String> licenseUrl,
        final Provider<String> scmUrl
    ) {
        // Applied first so that the PublishingExtension lookup below can succeed.
        project.pluginManager.apply('maven-publish')

        final PublishingExtension publishing = project.extensions.getByType(PublishingExtension)
        final SoftwareComponentContainer components = project.components

        final MavenPublication pub = publishing.publications.create(
            STAGING_PUBLICATION_NAME,
            MavenPublication
        ) { mp ->
            mp.from(components.getByName('java'))

            // Each POM field is set from a provider, so the values are read when the POM is
            // generated, not here.
            mp.pom.tap {
                name.set(project.name)
                description.set(projectDescription)
                url.set(projectUrl)
                licenses { lics ->
                    lics.license { lic ->
                        lic.name.set(licenseType)
                        lic.url.set(licenseUrl)
                    }
                }
                scm { mps ->
                    mps.tap {
                        url.set(scmUrl)
                    }
                }
            }
        }

        // The repository URL is a local directory, so publishing to it writes a Maven layout that
        // the prepare task later zips or that subprojects hand to the root.
        publishing.repositories.maven { MavenArtifactRepository repo ->
            repo.url = putStagingFilesHere(project)
            repo.name = STAGING_REPO_NAME
        }

        ProjectTools pt = ConfigCacheSafeOperations.from(project).projectTools()
        // Only non-root projects of a multi-project build expose staged files; the root consumes
        // them instead.
        if (pt.isMultiProject() && !pt.isRootProject()) {
            registerOutgoingConfiguration(project)
        }

        pub
    }

    /** Configure signing on the publication
     *
     * @param project
     * @param publication
     * @param gpgPassword
     * @param gpgKey
     */
    static void configureSigning(
        final Project project,
        final MavenPublication publication,
        final Provider<String> gpgPassword,
        final Provider<String> gpgKey
    ) {
        project.pluginManager.apply(SigningPlugin)
        final SigningExtension signing = project.extensions.getByType(SigningExtension)

        signing.tap {
            sign publication
            // Both providers are read here at configuration time, so a missing key or password
            // fails the build while it is being configured.
            useInMemoryPgpKeys(gpgKey.get(), gpgPassword.get())
        }
    }

    /** Creates the subprojects container extension if it is the root project.
     * <p/> This is also responsible for registering all the relevant root project configurations.
     *
     * @param project
     */
    static void createRootPublishingExtension(final Project project) {

        ProjectTools pt = ConfigCacheSafeOperations.from(project).projectTools()
        // Single-project builds get no extension and no incoming configuration; their prepare task
        // reads the local staging directory instead.
        if (pt.isRootProject() && pt.isMultiProject()) {
            project.extensions.create(
                SonatypePublishingExtension.NAME,
                SonatypePublishingExtension,
                project
            )

            registerIncomingConfiguration(project)
        }
    }

    /** Creates a bundle of all the necessary artifacts for staging.
     *
     * @param project
     */
    static void registerMavenCentralPrepareTask(Project project) {
        ProjectTools pt = ConfigCacheSafeOperations.from(project).projectTools()
        FileSystemOperations fsOperations = ConfigCacheSafeOperations.from(project).fsOperations()

        // Only the root registers the bundle task, so the build has a single archive to upload.
        if (pt.isRootProject()) {
            project.tasks.register(
                PREPARE_TASK_NAME,
                Zip
            ) { t ->
                t.tap {
                    group = SONATYPE_TASK_GROUP
                    description = 'Creates a bundle of artifacts to push to Sonatype'
                    entryCompression = ZipEntryCompression.DEFLATED
                    destinationDirectory.set(project.layout.buildDirectory.map { it.dir(PRE_UPLOAD_ARTIFACT_DIR) })
                    archiveBaseName.set(pt.projectNameProvider)
                    archiveExtension.set('zip')
                    archiveVersion.set(pt.versionProvider)

                    // Remove any bundle left over from a previous run
                    doFirst {
                        // Deletes the exact file from archiveFile, so a stale bundle with the same
                        // name and version is never mixed in.
                        fsOperations.delete { del ->
                            del.delete(archiveFile)
                        }
                    }
                }

                // For a multi-project root, the zip takes whatever resolves from the subprojects'
                // outgoing staging directories; otherwise it zips its own staging directory and
                // depends by name on the task that fills it.
                if (pt.isMultiProject()) {
                    t.from project.configurations.getByName(RESOLVED_CONFIGURATION)
                } else {
                    t.from(project.layout.buildDirectory.map { it.dir(LOCAL_PUB_SUBDIR) })
                    t.dependsOn(STAGING_PUBLISH_TASK)
                }
            }
        }
    }

    /** Registers the task that publishes the prepared bundle to MavenCentral.
     *
     * @param project
     * @param ut Provider for username
     * @param pw Provider for password
     */
    static void registerMavenCentralPublishingTask(
        final Project project,
        final Provider<SimpleSecureString> ut,
        final Provider<SimpleSecureString> pw
    ) {

        ProjectTools pt = ConfigCacheSafeOperations.from(project).projectTools()
        ConfigurationTools ct = ConfigurationPhaseOperations.from(project).configurationTools()

        FileSystemOperations fsOperations = ConfigCacheSafeOperations.from(project).fsOperations()
        // Loaded with this class's class loader, so the resource must be packaged alongside the
        // plugin.
        Properties props = fsOperations.loadPropertiesFromResource(
            VERSIONS_RESOURCE,SonatypeBuildManagement.classLoader
        )

        if (pt.isRootProject()) {
            // Creates one configuration for declaring dependencies and one resolvable
            // configuration that the upload task later uses as its classpath.
            ct.createLocalRoleFocusedConfiguration(
                HTTPBUILDER_CONFIGURATION,
                HTTPBUILDER_CONFIGURATION_RESOLVED
            )
            project.dependencies.add(
                HTTPBUILDER_CONFIGURATION,
                "io.github.rburgst:okhttp-digest:${props['okhttp-digest']}"
            )
            // Declares the HTTP client with its version from the resource, excluding the
            // com.burgstaller group.
            project.dependencies.add(
                HTTPBUILDER_CONFIGURATION,
                "io.github.http-builder-ng:http-builder-ng-okhttp:${props['httpbuilder-ng']}"
            ) { ExternalModuleDependency emd ->
                emd.exclude(group: 'com.burgstaller')
            }

            // tasks.named throws if the prepare task has not been registered yet, which is why
            // registration order matters.
            TaskProvider<Zip> provider = project.tasks.named(PREPARE_TASK_NAME,Zip)
            project.tasks.register(
                PUBLISH_TASK_NAME,
                SonatypePublishTask
            ) { t ->
                t.tap {
                    group = SONATYPE_TASK_GROUP
                    description = 'Publishes to MavenCentral'
                    // flatMap keeps the archive lazy, so the upload follows wherever the zip task
                    // finally writes its file.
                    archive = provider.flatMap { it.archiveFile }
                    usernameToken = ut
                    passwordToken = pw

                    classpath(
                        project.configurations.getByName(
                            HTTPBUILDER_CONFIGURATION_RESOLVED
                        )
                    )

                    dependsOn(provider)
                    // A Gradle property value of 'true' disables the upload; when the property is
                    // absent getOrElse yields false, so the task stays enabled.
                    enabled = !providerTools().gradleProperty(DISABLE_PUSH_TO_SONATYPE_PROPERTY).map {
                        it.toBoolean()
                    }.getOrElse(false)
                }
            }
        }
    }

    /**
     * Root-side counterpart of the outgoing configuration: subprojects' staged directories are
     * declared here and resolved through RESOLVED_CONFIGURATION.
     */
    private static void registerIncomingConfiguration(final Project project) {
        ConfigurationTools ct = ConfigurationPhaseOperations.from(project).configurationTools()
        ct.createLocalRoleFocusedConfiguration(
            INCOMING_CONFIGURATION,
            RESOLVED_CONFIGURATION
        )
    }

    private static void registerOutgoingConfiguration(final Project project) {
        ConfigurationPhaseOperations po = ConfigurationPhaseOperations.from(project)
        po.configurationTools().createSingleOutgoingConfiguration(OUTGOING_CONFIGURATION, false)
        // The artifact is the staging directory marked as built by the staging publish task, so
        // resolving it from the root first runs that publication in each subproject.
        project.configurations.getByName(
            OUTGOING_CONFIGURATION
        ).tap { cfg ->
            cfg.outgoing { cp ->
                cp.artifact(putStagingFilesHere(project)) { cap ->
                    cap.builtBy(STAGING_PUBLISH_TASK)
                }
            }
        }
    }
}
