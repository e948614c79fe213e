/*
 * Builds a root project 'multi' with three subprojects, applies the plugin to each and runs the
 * root's prepare task, then checks which jars reach the root's bundle for each value of
 * rootAlsoPublishes.
 */
package org.lorvevia.sonatype

import java.util.zip.ZipFile
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.lorvevia.sonatype.example.PublishExample
import spock.lang.Specification
import spock.lang.TempDir

/**
 * The bundle of a multi-project build: the chosen subprojects and, on request, the root.
 * Not statically compiled: Spock rewrites its conditions into dynamic calls.
 */
class MultiProjectSpec extends Specification {

    @TempDir
    File dir

    void 'the bundle holds the subprojects of the first include, and the root when it also publishes'() {
        given:
        final Project root = ProjectBuilder.builder().withProjectDir(dir).withName('multi').build()
        // Each subproject gets its own folder under the root, so its path is ':' plus its name,
        // which the include filters below test.
        final List<Project> subprojects = ['liba', 'libb', 'app'].collect { String name ->
            ProjectBuilder.builder().withParent(root).withProjectDir(new File(dir, name)).withName(name).build()
        }
        ([root] + subprojects).each { Project p ->
            PublishExample.javaProject(p, ['org.lorvevia.sonatype.pom.url': 'https://example.org/multi'])
            p.pluginManager.apply('org.lorvevia.sonatype')
        }
        final SonatypePublishingExtension extension = root.extensions.getByType(SonatypePublishingExtension)
        // Both filters are registered and app matches only the second one; since the expected jars
        // leave app out, the test requires the first include to decide the subprojects.
        extension.include { String path -> path.startsWith(':lib') }
        extension.include { String path -> true }
        if (rootAlsoPublishes) {
            extension.rootAlsoPublishes()
        }

        when:
        PublishExample.run(root.tasks.getByName(SonatypeBuildManagement.PREPARE_TASK_NAME))
        // javaProject sets group org.example and version 1.0, so the bundle is named after the
        // root and each jar lies under org/example/<name>/1.0; keeping only .jar entries ignores
        // POMs and checksums.
        final Set<String> jars = new ZipFile(new File(dir, 'build/sonatype/packaged/mavenCentral/multi-1.0.zip'))
            .withCloseable { ZipFile zip -> zip.entries().toList()*.name.findAll { it.endsWith('.jar') }.toSet() }

        then:
        jars == ([
            'org/example/liba/1.0/liba-1.0.jar',
            'org/example/libb/1.0/libb-1.0.jar'
        ] + (rootAlsoPublishes ? ['org/example/multi/1.0/multi-1.0.jar'] : [])).toSet()

        where:
        rootAlsoPublishes << [false, true]
    }
}
