/*
 * Applies the plugin to the sample 'demo' project, runs the prepare task and reads back the staged
 * POM and the bundle, once with a signing key and once without; a second feature runs the publish
 * task with pushing disabled and no credentials.
 */
package org.lorvevia.sonatype

import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult
import java.util.zip.ZipFile
import org.gradle.api.Project
import org.lorvevia.sonatype.example.PublishExample
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Staging, signing and bundling of a single-project build, and the switch that skips the upload.
 * Not statically compiled: Spock rewrites its conditions into dynamic calls.
 */
class SingleProjectSpec extends Specification {

    static final Map<String, String> POM = [
        'org.lorvevia.sonatype.pom.url'     : 'https://example.org/demo',
        'org.lorvevia.sonatype.license.name': 'Apache-2.0',
        'org.lorvevia.sonatype.license.url' : 'https://www.apache.org/licenses/LICENSE-2.0',
        'org.lorvevia.sonatype.scm.url'     : 'https://example.org/demo.git'
    ]

    @TempDir
    File dir

    void 'the staged POM holds the given fields and the bundle holds the publication, signed when a key is given'() {
        // The key is generated with 'secret' and the same value is given as its password, so
        // signing can unlock it; without these entries the key property is absent and the plugin
        // never calls configureSigning.
        given:
        final Map<String, String> signing = signed ? [
            'org.lorvevia.sonatype.signing.key'     : PublishExample.signingKey('secret'),
            'org.lorvevia.sonatype.signing.password': 'secret'
        ] : [:]
        final Project project = PublishExample.demo(dir, POM + signing)

        // Only the prepare task runs, so nothing is sent over the network.
        when:
        PublishExample.run(project.tasks.getByName(SonatypeBuildManagement.PREPARE_TASK_NAME))
        final GPathResult pom = new XmlSlurper().parse(
            new File(dir, 'build/sonatype/publications/mavenCentral/org/example/demo/1.0/demo-1.0.pom')
        )

        then:
        pom['name'].toString() == 'demo'
        pom['description'].toString() == 'The demo sample'
        pom['url'].toString() == 'https://example.org/demo'
        pom['licenses']['license']['name'].toString() == 'Apache-2.0'
        pom['licenses']['license']['url'].toString() == 'https://www.apache.org/licenses/LICENSE-2.0'
        pom['scm']['url'].toString() == 'https://example.org/demo.git'

        and:
        final Set<String> entries = new ZipFile(new File(dir, 'build/sonatype/packaged/mavenCentral/demo-1.0.zip'))
            .withCloseable { ZipFile zip -> zip.entries().toList()*.name.toSet() }
        // containsAll rather than equality, so further files in the bundle do not fail the check.
        entries.containsAll(['demo-1.0.pom', 'demo-1.0.jar', 'demo-1.0.pom.md5', 'demo-1.0.jar.sha1'].collect {
            "org/example/demo/1.0/${it}".toString()
        })
        entries.contains('org/example/demo/1.0/demo-1.0.jar.asc') == signed
        entries.contains('org/example/demo/1.0/demo-1.0.pom.asc') == signed

        where:
        signed << [true, false]
    }

    void 'the upload is skipped when pushing is disabled'() {
        given: 'no credentials and no reachable API, so an upload would fail'
        // Neither a URL nor credentials are set, so the run passes only if push.disabled keeps the
        // upload from happening; the bundle is still expected, so the prepare task must be reached
        // through the publish task's dependencies.
        final Project project = PublishExample.demo(dir, POM + ['org.lorvevia.sonatype.push.disabled': 'true'])

        when:
        PublishExample.run(project.tasks.getByName(SonatypeBuildManagement.PUBLISH_TASK_NAME))

        then:
        new File(dir, 'build/sonatype/packaged/mavenCentral/demo-1.0.zip').exists()
    }
}
