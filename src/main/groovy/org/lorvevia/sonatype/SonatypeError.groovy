package org.lorvevia.sonatype

import groovy.transform.CompileStatic
import groovy.transform.InheritConstructors
import org.gradle.api.GradleException

/** Thrown when Sonatype refuses, fails or does not finish a deployment. */
@CompileStatic
@InheritConstructors
class SonatypeError extends GradleException {
}
