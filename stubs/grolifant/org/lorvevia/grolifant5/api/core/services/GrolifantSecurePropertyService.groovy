/*
 * Stand-in for the grolifant5 library, which no registry serves: only the members this plugin
 * calls.
 */
package org.lorvevia.grolifant5.api.core.services

import groovy.transform.CompileStatic
import org.lorvevia.grolifant5.api.core.SimpleSecureString

/** Turns secrets into {@link SimpleSecureString} instances and back. */
@CompileStatic
class GrolifantSecurePropertyService {

    SimpleSecureString pack(String secret) {
        new SimpleSecureString(secret.toCharArray())
    }

    String unpack(SimpleSecureString secret) {
        new String(secret.chars)
    }
}
