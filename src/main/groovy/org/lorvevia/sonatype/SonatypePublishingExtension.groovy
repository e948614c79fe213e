/*
 * Gathers subproject outputs and, optionally, the root project's staging directory into the Maven
 * Central bundle. Construction records every descendant project path once. include() turns the
 * chosen paths into project dependencies from the incoming configuration onto each project's
 * outgoing configuration. rootAlsoPublishes() adds the root build's staging directory to the
 * prepare Zip task.
 */
package org.lorvevia.sonatype

import groovy.transform.CompileStatic
import groovy.transform.Memoized
import groovy.transform.Synchronized
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.file.ProjectLayout
import org.gradle.api.specs.Spec
import org.gradle.api.tasks.bundling.Zip
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.TaskTools

@CompileStatic
class SonatypePublishingExtension {

    /** Name of extension
     *
     */
    public static final String NAME = 'mavenCentralPublishingManagement'

    private final DependencyHandler dependencyHandler
    private final List<String> projectPaths
    private final TaskTools tasks
    private final ProjectLayout layout
    /**
     * Set by the first include() call; later calls see it and do nothing.
     */
    private boolean includesFlag = false

    SonatypePublishingExtension(Project project) {
        this.dependencyHandler = project.dependencies
        // Paths are captured once here, so include() only considers projects that exist when the
        // extension is created.
        this.projectPaths = allProjects(project)*.path.asImmutable()
        this.tasks = ConfigurationPhaseOperations.from(project).taskTools()
        this.layout = project.layout

    }

    /** Define which subprojects should be included in the artifact bundle to send to Sonatype/Maven Central.
     * Only the first call has any effect. The root project is never included by this method.
     *
     * @param predicate Lambda that decides, by project path, which subprojects should be included.
     * Example:
     *
     * <pre>
     *     String path -> path.startsWith(':internal')
     * </pre>
     */
    @Synchronized
    void include(Spec<String> predicate) {
        // The flag is checked and set under the @Synchronized lock, so concurrent calls cannot
        // both add dependencies.
        if(!includesFlag) {
            projectPaths.findAll {
                // Example: for paths ':a' and ':internal:x' with a startsWith(':internal')
                // predicate, only ':internal:x' becomes a dependency.
                it != ':' && predicate.isSatisfiedBy(it)
            }.each { projectPath ->
                dependencyHandler.add(
                        SonatypeBuildManagement.INCOMING_CONFIGURATION,
                        dependencyHandler.project(
                                path: projectPath,
                                configuration: SonatypeBuildManagement.OUTGOING_CONFIGURATION
                        )
                )
            }
            includesFlag = true
        }

    }

    /** By default only the projects defined in {@link #include} get bundled for Sonatype. By calling this method
     * you will also include the root project.
     *
     */
    void rootAlsoPublishes() {
        // The action is applied to the Zip task of that name, so the root's staging directory
        // joins the archive contents.
        tasks.whenNamed(SonatypeBuildManagement.PREPARE_TASK_NAME, Zip) { t ->
            t.from(
                layout.buildDirectory.map {
                        // Mapping the build directory provider keeps the path lazy, so a later
                        // change to the build directory is followed.
                        it.dir(SonatypeBuildManagement.LOCAL_PUB_SUBDIR)
                }
            )
            t.dependsOn(SonatypeBuildManagement.STAGING_PUBLISH_TASK)
        }
    }

    /**
     * Returns all subprojects of the given project, recursively.
     *
     * @param project The project to start with
     * @return A set containing all subprojects below the given project.
     */
    @Memoized
    private static Set<Project> allProjects(Project project) {
        final thisLot = project.subprojects
        // Recursion collects deeper descendants, and @Memoized reuses the result for a project
        // already visited.
        final Set<Project> children = thisLot.collectMany {
            allProjects(it)
        }.toSet()

        // Both operands are sets, so a project reached twice appears only once.
        thisLot + children
    }
}
