/*
 * Runs the publish task of the sample project against a fresh local server per feature and judges
 * the outcome by whether a SonatypeError is thrown and whether the repository folder, written only
 * once a deployment is PUBLISHED, exists.
 */
package org.lorvevia.sonatype

import central.CentralStandIn
import org.gradle.api.Project
import org.lorvevia.sonatype.example.PublishExample
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Upload and release of the bundle through the Central Publisher API stand-in.
 * Not statically compiled: Spock rewrites its conditions into dynamic calls.
 */
class UploadSpec extends Specification {

    /**
     * Prefix of the URL, timeout and poll interval settings, apart from the org.lorvevia.sonatype
     * prefix of credentials and signing.
     */
    static final String SETTING = 'org.lorvevia.gradle.ysf.projects.sonatype'

    @Shared
    Map<String, String> signing = [
        'org.lorvevia.sonatype.signing.key'     : PublishExample.signingKey('secret'),
        'org.lorvevia.sonatype.signing.password': 'secret'
    ]

    @TempDir
    File dir

    CentralStandIn central
    File repository

    void setup() {
        repository = new File(dir, 'repository')
        // Port 0 lets the system pick a free port, read back through central.port; 'user' and
        // 'token' match the credentials publish passes by default.
        central = new CentralStandIn(0, 'user', 'token', repository)
    }

    void cleanup() {
        central.stop()
    }

    void 'an automatic release reaches PUBLISHED and its files land in the repository'() {
        when:
        publish(signing)

        then:
        new File(repository, 'org/example/demo/1.0/demo-1.0.jar').exists()
        new File(repository, 'org/example/demo/1.0/demo-1.0.pom.asc').exists()
    }

    void 'a user-managed release stops at VALIDATED'() {
        when:
        publish(signing + ['org.lorvevia.sonatype.release.disabled': 'true'])

        // The repository is written only on reaching PUBLISHED, so its absence shows the release
        // stopped earlier.
        then:
        !repository.exists()
    }

    void 'a timeout while PUBLISHING only warns'() {
        when: 'polls at 0, 2, 4 and 6 s see PENDING, VALIDATING, VALIDATED and, past the limit, PUBLISHING'
        publish(signing + [
            ("${SETTING}.close.timeout.seconds".toString()): '5',
            ("${SETTING}.poll.interval.seconds".toString()): '2'
        ])

        then:
        notThrown(SonatypeError)
        !repository.exists()
    }

    /**
     * Without signing the bundle lacks its .asc files and fails validation; the wrong password no
     * longer matches the server's bearer token.
     */
    void '#problem ends in a SonatypeError'() {
        when:
        publish(settings)

        then:
        thrown(SonatypeError)

        where:
        problem                                   | settings
        'a bundle without signatures'             | [:]
        'a wrong password'                        | signing + ['org.lorvevia.sonatype.password': 'wrong']
        'a close timeout of 0 while in progress'  | signing + [
            ("${SETTING}.close.timeout.seconds".toString()): '0',
            ("${SETTING}.poll.interval.seconds".toString()): '1'
        ]
    }

    private void publish(Map<String, String> settings) {
        // The settings map is added last and Groovy's map plus lets its entries win, so a test's
        // poll interval of '2' replaces the default '0'.
        final Project project = PublishExample.demo(new File(dir, 'demo'), [
            ("${SETTING}.url".toString())                  : "http://localhost:${central.port}".toString(),
            ("${SETTING}.poll.interval.seconds".toString()): '0',
            'org.lorvevia.sonatype.username'               : 'user',
            'org.lorvevia.sonatype.password'               : 'token'
        ] + settings)
        PublishExample.run(project.tasks.getByName(SonatypeBuildManagement.PUBLISH_TASK_NAME))
    }
}
