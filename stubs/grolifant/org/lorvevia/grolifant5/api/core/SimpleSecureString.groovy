/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic

/** A secret that does not show itself in logs or messages. */
@CompileStatic
class SimpleSecureString {

    SimpleSecureString(char[] value) {
        this.value = value.clone()
    }

    char[] getChars() {
        value.clone()
    }

    @Override
    String toString() {
        '********'
    }

    private final char[] value
}
