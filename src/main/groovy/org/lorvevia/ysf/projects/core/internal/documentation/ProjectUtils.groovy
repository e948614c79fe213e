package org.lorvevia.ysf.projects.core.internal.documentation

import groovy.transform.CompileStatic

/** Shared values of the plugin's projects. */
@CompileStatic
class ProjectUtils {

    /** Class path folder under which the plugin keeps its resources. */
    public static final String RESOURCES_PREFIX = 'META-INF/org.lorvevia.ysf'
}
