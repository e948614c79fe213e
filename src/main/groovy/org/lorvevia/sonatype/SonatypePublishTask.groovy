/*
 * Publishes a zip archive to Sonatype by running SonatypeExecutor in a separate worker process
 * whose classpath comes from classpath(). The archive and the username and password tokens are
 * supplied as providers before the task runs. exec() unpacks the secure tokens, resolves the close
 * timeout and poll interval, and passes everything to the worker as parameters. Gradle properties
 * read at construction decide whether the task runs at all and whether the upload is published
 * automatically.
 */
package org.lorvevia.sonatype

import groovy.transform.CompileStatic

import javax.inject.Inject

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkQueue
import org.gradle.workers.WorkerExecutor
import org.gradle.workers.ProcessWorkerSpec
import org.lorvevia.grolifant5.api.core.SimpleSecureString
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask
import org.lorvevia.grolifant5.api.core.services.GrolifantSecurePropertyService
import org.lorvevia.sonatype.internal.SonatypeExecutor
import org.lorvevia.sonatype.internal.SonatypeExecutorParameters

@CompileStatic
class SonatypePublishTask extends GrolifantDefaultTask {

    @Inject
    SonatypePublishTask(final WorkerExecutor we) {
        this.worker = we

        // The predicate always returns true, so the outputs of this task are never cached.
        outputs.doNotCacheIf('Publishing to Sonatype cannot be cached') { true }

        this.archive = project.objects.fileProperty()
        this.username = project.objects.property(SimpleSecureString)
        this.password = project.objects.property(SimpleSecureString)
        this.classpath = fsOperations().emptyFileCollection()

        // The flag is the inverse of the disable property, so an absent property gives false and
        // pushing stays enabled. It is read once at construction, so later changes to the property
        // do not affect it.
        this.pushEnabled = !providerTools().gradleProperty(SonatypeBuildManagement.DISABLE_PUSH_TO_SONATYPE_PROPERTY)
            .map { String v -> v.toBoolean() }
            .getOrElse(false)
        this.releaseEnabled = !providerTools().gradleProperty(SonatypeBuildManagement.DISABLE_RELEASE_TO_SONATYPE_PROPERTY)
            .map { String v -> v.toBoolean() }
            .getOrElse(false)

        // When pushing is disabled, Gradle skips the task and exec() never runs.
        this.onlyIf(
            "Push to sonatype is enabled. Disable it with ${SonatypeBuildManagement.DISABLE_PUSH_TO_SONATYPE_PROPERTY}"
        ) { this.pushEnabled }
    }

    void setArchive(Provider<RegularFile> zip) {
        this.archive.set(zip)
    }

    /**
     * Each call adds to the collection rather than replacing it, so repeated calls accumulate
     * jars.
     */
    void classpath(FileCollection fileCollection) {
        this.classpath.from(fileCollection)
    }

    void setUsernameToken(Provider<SimpleSecureString> token) {
        this.username.set(token)
    }

    void setPasswordToken(Provider<SimpleSecureString> token) {
        this.password.set(token)
    }

    @TaskAction
    void exec() {
        // The worker runs in its own JVM, and only the files collected through classpath() are on
        // its classpath.
        final WorkQueue wq = worker.processIsolation { ProcessWorkerSpec pws ->
            pws.classpath.from(classpath)
        }

        wq.submit(SonatypeExecutor) { SonatypeExecutorParameters params ->
            final props = fsOperations().loadPropertiesFromResource(SonatypeBuildManagement.VERSIONS_RESOURCE, this.class.classLoader)
            final GrolifantSecurePropertyService unpacker = grolifantSecurePropertyService.get()
            // The default is 60 × 15 = 900 seconds. A property value of "120" becomes 120L.
            params.closeTimeout.set(
                providerTools().resolveProperty(
                    'org.lorvevia.gradle.ysf.projects.sonatype.close.timeout.seconds'
                ).map { CharSequence it -> it.toLong() }
                    .orElse(60l * 15)
            )

            params.pollInterval.set(
                providerTools().resolveProperty(
                    'org.lorvevia.gradle.ysf.projects.sonatype.poll.interval.seconds'
                ).map { CharSequence it -> it.toLong() }
                    .orElse(5l)
            )

            params.baseUrl.set(
                providerTools().resolveProperty(
                    'org.lorvevia.gradle.ysf.projects.sonatype.url'
                ).orElse('https://central.sonatype.com')
            )

            // get() fails if setUsernameToken or setPasswordToken was never called.
            params.usernameToken.set(unpacker.unpack(username.get()))
            params.passwordToken.set(unpacker.unpack(password.get()))
            params.zipPackage.set(archive)
            // This is false only when the disable-release property is "true".
            params.automaticPublish.set(releaseEnabled)
            params.httpClientVersion.set(props['httpbuilder-ng'].toString())
            params.pluginVersion.set(props['plugin'].toString())
        }
    }

    private final RegularFileProperty archive
    private final WorkerExecutor worker
    private final boolean pushEnabled
    private final boolean releaseEnabled
    private final ConfigurableFileCollection classpath
    private final Property<SimpleSecureString> username
    private final Property<SimpleSecureString> password

}
