/*
 * The end-to-end example. It builds a sample Java project in a temporary folder with Gradle's
 * ProjectBuilder, applies org.lorvevia.sonatype through its id with the Gradle properties of the
 * README (a signing key generated here, the credentials and the API URL given as arguments) and runs
 * the tasks in dependency order up to publishAndReleaseToMavenCentral.
 *
 * Gradle's worker process isolation cannot start under ProjectBuilder, so the example does the
 * worker's part too: SonatypeExecutor runs in this JVM with the parameters that
 * SonatypePublishTask.exec() sets.
 *
 * Run: org.lorvevia.sonatype.example.PublishExample <API URL> <username> <password>
 */
package org.lorvevia.sonatype.example

import groovy.transform.CompileStatic
import java.lang.reflect.Field
import java.nio.file.Files
import java.security.KeyPairGenerator
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.tasks.bundling.Zip
import org.gradle.internal.impldep.org.bouncycastle.bcpg.ArmoredOutputStream
import org.gradle.internal.impldep.org.bouncycastle.bcpg.HashAlgorithmTags
import org.gradle.internal.impldep.org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.gradle.internal.impldep.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPKeyPair
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPSecretKey
import org.gradle.internal.impldep.org.bouncycastle.openpgp.PGPSignature
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.PGPDigestCalculator
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.gradle.internal.impldep.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkQueue
import org.gradle.workers.WorkerExecutor
import org.lorvevia.sonatype.SonatypeBuildManagement
import org.lorvevia.sonatype.SonatypePublishTask
import org.lorvevia.sonatype.internal.SonatypeExecutor
import org.lorvevia.sonatype.internal.SonatypeExecutorParameters

@CompileStatic
class PublishExample {

    static void main(String[] args) {
        final Project project = demo(Files.createTempDirectory('sonatype-example').toFile(), [
            'org.lorvevia.gradle.ysf.projects.sonatype.url': args[0],
            'org.lorvevia.sonatype.username'               : args[1],
            'org.lorvevia.sonatype.password'               : args[2],
            'org.lorvevia.sonatype.signing.key'            : signingKey('example'),
            'org.lorvevia.sonatype.signing.password'       : 'example',
            'org.lorvevia.sonatype.pom.url'                : 'https://example.org/demo',
            'org.lorvevia.sonatype.license.name'           : 'Apache-2.0',
            'org.lorvevia.sonatype.license.url'            : 'https://www.apache.org/licenses/LICENSE-2.0',
            'org.lorvevia.sonatype.scm.url'                : 'https://example.org/demo.git'
        ])
        run(project.tasks.getByName(SonatypeBuildManagement.PUBLISH_TASK_NAME))
        final Zip bundle = project.tasks.named(SonatypeBuildManagement.PREPARE_TASK_NAME, Zip).get()
        println "Bundle: ${bundle.archiveFile.get().asFile}"
        println 'Uploaded and released to the Central Publisher API'
    }

    /** The sample Java project 'demo' in the folder, with the plugin applied by its id. */
    static Project demo(File dir, Map<String, String> gradleProperties) {
        final Project project = ProjectBuilder.builder().withProjectDir(dir).withName('demo').build()
        javaProject(project, gradleProperties)
        project.pluginManager.apply('org.lorvevia.sonatype')
        project
    }

    /**
     * Makes the project a Java project (no sources: its jar holds a manifest) with the group,
     * version and description of the sample, repositories for the upload worker's classpath and
     * the given Gradle properties, which ProjectBuilder keeps as project properties.
     */
    static void javaProject(Project project, Map<String, String> gradleProperties) {
        gradleProperties.each { String k, String v -> project.extensions.extraProperties.set(k, v) }
        project.group = 'org.example'
        project.version = '1.0'
        project.description = "The ${project.name} sample"
        project.repositories.mavenLocal()
        project.repositories.mavenCentral()
        project.pluginManager.apply('java')
    }

    /** Runs the task after what it depends on, as Gradle would, skipping what Gradle skips. */
    static void run(Task task, Set<Task> done = []) {
        if (!done.add(task)) {
            return
        }
        task.taskDependencies.getDependencies(task).each { Task t -> run(t, done) }
        if (!task.enabled || !((TaskInternal) task).onlyIf.isSatisfiedBy((TaskInternal) task) ||
            (task.inputs.hasSourceFiles && task.inputs.sourceFiles.empty)) {
            return
        }
        // Gradle makes the folders of a task's outputs before it runs.
        task.outputs.files.each { File f -> f.parentFile.mkdirs() }
        if (task instanceof SonatypePublishTask) {
            workInThisJvm(task)
        }
        task.actions.each { Action<? super Task> a -> a.execute(task) }
    }

    /** An ASCII-armoured RSA secret key, protected by the password, as the signing key property takes it. */
    static String signingKey(String password) {
        final KeyPairGenerator rsa = KeyPairGenerator.getInstance('RSA')
        rsa.initialize(2048)
        final PGPKeyPair pair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date())
        final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1)
        final PGPSecretKey key = new PGPSecretKey(
            PGPSignature.DEFAULT_CERTIFICATION, pair, 'Example <example@example.org>', sha1, null, null,
            new JcaPGPContentSignerBuilder(pair.publicKey.algorithm, HashAlgorithmTags.SHA256),
            new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(password.toCharArray())
        )
        final ByteArrayOutputStream out = new ByteArrayOutputStream()
        new ArmoredOutputStream(out).withCloseable { ArmoredOutputStream armoured -> key.encode(armoured) }
        out.toString('US-ASCII')
    }

    /** Gives the task a worker queue that runs SonatypeExecutor here with the parameters exec() sets. */
    private static void workInThisJvm(SonatypePublishTask task) {
        final ObjectFactory objects = task.project.objects
        final WorkQueue queue = [submit: { Class type, Action<SonatypeExecutorParameters> configure ->
            final SonatypeExecutorParameters params = objects.newInstance(SonatypeExecutorParameters)
            configure.execute(params)
            new SonatypeExecutor() {
                @Override
                SonatypeExecutorParameters getParameters() {
                    params
                }
            }.execute()
        }] as WorkQueue
        final WorkerExecutor worker = [processIsolation: { Action spec -> queue }] as WorkerExecutor
        final Field field = SonatypePublishTask.getDeclaredField('worker')
        field.accessible = true
        field.set(task, worker)
    }
}
