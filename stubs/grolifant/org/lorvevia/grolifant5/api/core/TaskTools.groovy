/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls, handing on to Gradle's own API.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

/** Lazy task configuration. */
@CompileStatic
class TaskTools {

    TaskTools(TaskContainer tasks) {
        this.tasks = tasks
    }

    /** Configures the task of this name and type whenever it is created. */
    public <T extends Task> void whenNamed(String name, Class<T> type, Action<? super T> action) {
        tasks.withType(type).matching { T t -> t.name == name }.configureEach(action)
    }

    private final TaskContainer tasks
}
