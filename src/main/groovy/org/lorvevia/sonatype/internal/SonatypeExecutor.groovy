/*
 * Uploads a zip bundle to the Sonatype Central publisher API as a Gradle worker action, then polls
 * that deployment's status. It stops when the status reaches the expected state or FAILED, when a
 * request fails, or when the time limit runs out. `execute` runs `upload` first and passes the
 * deployment id it returns to `waitForVerification`. Every request gets a fresh client built from
 * the worker parameters, carrying a bearer token.
 */
package org.lorvevia.sonatype.internal

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import groovyx.net.http.ContentTypes
import groovyx.net.http.FromServer
import groovyx.net.http.HttpBuilder
import groovyx.net.http.MultipartContent
import groovyx.net.http.OkHttpEncoders
import java.time.Instant
import java.util.function.BiConsumer
import org.gradle.workers.WorkAction
import org.lorvevia.sonatype.SonatypeError

@Slf4j
@CompileStatic
abstract class SonatypeExecutor implements WorkAction<SonatypeExecutorParameters> {

    /**
     * The order is fixed because status polling needs the deployment id that only the upload
     * returns.
     */
    void execute() {
        final id = upload()
        waitForVerification(id)
    }

    private String upload() {
        final zipFile = parameters.zipPackage.get().asFile
        // The publishing type sets the upload query parameter, and the same flag picks the state
        // that polling waits for.
        final type = parameters.automaticPublish.get() ?
            'AUTOMATIC' : 'USER_MANAGED'

        String id = client().post {
            request.uri.path = '/api/v1/publisher/upload'
            request.uri.query.putAll([publishingType: type])
            request.contentType = ContentTypes.MULTIPART_FORMDATA[0]
            request.accept = [ContentTypes.TEXT[0]]
            request.body = MultipartContent.multipart {
                part 'bundle', zipFile.name, 'application/octet-stream', zipFile
            }
            // Registers the OkHttp multipart encoder for this content type so the MultipartContent
            // body can be serialised.
            request.encoder ContentTypes.MULTIPART_FORMDATA[0], OkHttpEncoders.&multipart as BiConsumer

            // The plain-text response body, converted to a string, is the deployment id.
            response.success { FromServer fs, body ->
                body.toString()
            }

            // The failure body is decoded as bytes with the platform default charset, and the
            // throw means no id is returned.
            response.failure { FromServer fs, body ->
                final error = new String((byte[]) body)
                log.error("Sonatype failed upload with ${fs.statusCode}: ${error}.")
                throw new SonatypeError("Failed to upload ${zipFile.name}. Error is ${fs.statusCode}")
            }
        } as String

        log.info("Successfully uploaded ${zipFile.name}. Sonatype id = ${id}")

        id
    }

    private void waitForVerification(final String id) {
        // The deadline is fixed once, so with a closeTimeout of 600 it is 600 seconds after
        // polling starts.
        final Instant stopAt = Instant.now().plusSeconds(parameters.closeTimeout.get())
        // Poll interval is given in seconds; sleep expects milliseconds
        final long interval = parameters.pollInterval.get() * 1000
        // Automatic publishing waits for PUBLISHED, while user-managed publishing only waits for
        // VALIDATED.
        final expectedState = parameters.automaticPublish.get() ?
            'PUBLISHED' : 'VALIDATED'
        final zipName = parameters.zipPackage.get().asFile.name
        String lastState

        // The loop ends by returning on the expected state, by throwing on FAILED or an HTTP
        // failure, or by breaking once the deadline has passed.
        while (true) {
            final result = client().post {
                request.uri.path = '/api/v1/publisher/status'
                request.uri.query.putAll([id: id])
                request.accept = [ContentTypes.JSON[0]]

                response.success { FromServer fs, body ->
                    body as Map
                }

                response.failure { FromServer fs, body ->
                    final error = new String((byte[]) body)
                    log.error("Sonatype failed verification with ${fs.statusCode}: ${error}.")
                    throw new SonatypeError("Failed to verify ${zipName}. Error is ${fs.statusCode}")
                }
            } as Map

            lastState = result['deploymentState'].toString()

            if (lastState == expectedState) {
                log.info("${zipName} reached status of ${expectedState}")
                return
            } else if (lastState == 'FAILED') {
                // A missing or empty errors entry is logged as an empty string.
                final error = result['errors'] ?: ''
                log.error("${zipName} (${result['deploymentId']}) failed with ${error}.")
                throw new SonatypeError('Validation/publishing failed with an error')
            } else {

                // This is whole seconds, used only in the progress message.
                final long timeLeft = stopAt.epochSecond - Instant.now().epochSecond

                // The deadline is checked only after a non-terminal poll, so a status request is
                // still made after a sleep has overrun the deadline.
                if (Instant.now() > stopAt) {
                    break
                }

                log.info("${zipName}: ${lastState}. Waiting for result to be ${expectedState}. Time left = ${timeLeft}s.")

                sleep(interval)
            }
        }

        // After a timeout, PUBLISHING only logs a warning; any other last state throws.
        if (lastState != 'PUBLISHING') {
            throw new SonatypeError(
                "Could not get expected result of ${expectedState} in ${parameters.closeTimeout.get()}s." +
                    "Last state was ${lastState}"
            )
        } else {
            log.warn(
                "Did not reach ${expectedState} in ${parameters.closeTimeout.get()}s. " +
                    'However it is in PUBLISHING state, ' +
                    'so we are assuming ti will eventually get published'
            )
        }
    }

    private HttpBuilder client() {
        // The token and password are joined with a colon, Base64-encoded and sent as a bearer
        // token.
        final token = "${parameters.usernameToken.get()}:${parameters.passwordToken.get()}".bytes.encodeBase64()
            .toString()
        final ua = "httpbuilder-ng-okhttp/${parameters.httpClientVersion.get()} " +
            "org.lorvevia.sonatype.SonatypePublishTask/${parameters.pluginVersion.get()}"

        // Request paths set later are resolved against this base host.
        HttpBuilder.configure {
            request.uri = parameters.baseUrl.get()
            request.headers = [
                Authorization: "Bearer ${token}".toString(),
                'User-Agent' : ua
            ]
        }
    }
}
