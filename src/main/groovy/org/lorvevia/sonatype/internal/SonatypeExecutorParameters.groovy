package org.lorvevia.sonatype.internal

import groovy.transform.CompileStatic
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.workers.WorkParameters

/** What {@link SonatypeExecutor} needs to upload a bundle and follow its deployment. */
@CompileStatic
interface SonatypeExecutorParameters extends WorkParameters {

    /** Seconds to wait for the expected state. */
    Property<Long> getCloseTimeout()

    /** Seconds between status requests. */
    Property<Long> getPollInterval()

    Property<String> getUsernameToken()

    Property<String> getPasswordToken()

    Property<String> getHttpClientVersion()

    Property<String> getPluginVersion()

    /** Base URL of the Central Publisher API. */
    Property<String> getBaseUrl()

    RegularFileProperty getZipPackage()

    /** Publish when validated, rather than leave the release to the user. */
    Property<Boolean> getAutomaticPublish()
}
