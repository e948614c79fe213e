/*
 * Stand-in for the Sonatype Central Publisher API, which this machine cannot reach: a small server
 * on localhost with only the two calls the plugin makes. It checks the bearer token, validates each
 * uploaded bundle (every .pom and .jar with its .md5, .sha1 and .asc), moves a deployment one state
 * per status poll and, once it is published, unpacks the bundle into a repository folder.
 *
 * Start: central.CentralStandIn <port> <username> <password> <repository folder>
 */
package central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.transform.CompileStatic
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

@CompileStatic
class CentralStandIn {

    static void main(String[] args) {
        final CentralStandIn central = new CentralStandIn(args[0].toInteger(), args[1], args[2], new File(args[3]))
        println "Central Publisher API stand-in on http://localhost:${central.port}"
    }

    CentralStandIn(int port, String username, String password, File repository) {
        this.token = "Bearer ${"${username}:${password}".bytes.encodeBase64()}".toString()
        this.repository = repository
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/api/v1/publisher/upload') { HttpExchange ex -> answer(ex) { upload(ex) } }
        server.createContext('/api/v1/publisher/status') { HttpExchange ex -> answer(ex) { status(ex) } }
        server.start()
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    private void answer(HttpExchange ex, Closure<Void> handler) {
        try {
            if (ex.requestMethod != 'POST') {
                fail(ex, 405, 'Only POST is served')
            } else if (ex.requestHeaders.getFirst('Authorization') != token) {
                fail(ex, 401, 'Invalid token')
            } else {
                handler.call()
            }
        } catch (Exception e) {
            fail(ex, 400, e.toString())
        } finally {
            ex.close()
        }
    }

    private void upload(HttpExchange ex) {
        final String type = query(ex)['publishingType'] ?: 'AUTOMATIC'
        final String boundary = (ex.requestHeaders.getFirst('Content-Type') =~ /boundary="?([^";]+)/).with {
            it.find() ? it.group(1) : null
        }
        final byte[] bundle = boundary ? part(ex.requestBody.bytes, boundary, 'bundle') : null
        if (bundle == null) {
            fail(ex, 400, 'No bundle part in the request')
            return
        }
        final String id = UUID.randomUUID().toString()
        deployments[id] = new Deployment(type == 'AUTOMATIC', unzip(bundle))
        send(ex, 201, 'text/plain', id)
    }

    private void status(HttpExchange ex) {
        final String id = query(ex)['id']
        final Deployment deployment = id ? deployments[id] : null
        if (deployment == null) {
            fail(ex, 404, "No deployment ${id}")
            return
        }
        final String state = deployment.poll()
        if (state == 'PUBLISHED' && !deployment.unpacked) {
            deployment.files.each { String name, byte[] bytes ->
                final File target = new File(repository, name)
                target.parentFile.mkdirs()
                target.bytes = bytes
            }
            deployment.unpacked = true
        }
        // The real status answer carries more fields, such as deploymentName and purls; this one
        // gives only the id, the state and, on FAILED, the errors.
        final Map<String, Object> json = [deploymentId: id, deploymentState: state] as Map<String, Object>
        if (state == 'FAILED') {
            json['errors'] = deployment.errors
        }
        send(ex, 200, 'application/json', JsonOutput.toJson(json))
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] part(byte[] body, String boundary, String name) {
        // ISO-8859-1 maps each byte to one char and back, so the split keeps binary content intact.
        final String text = new String(body, StandardCharsets.ISO_8859_1)
        final String found = text.split("--${boundary}").find { String p ->
            final int end = p.indexOf('\r\n\r\n')
            end > 0 && p.substring(0, end) =~ /(?i)content-disposition:.*\bname="${name}"/
        }
        if (found == null) {
            return null
        }
        found.substring(found.indexOf('\r\n\r\n') + 4, found.length() - 2).getBytes(StandardCharsets.ISO_8859_1)
    }

    private static Map<String, byte[]> unzip(byte[] bundle) {
        final Map<String, byte[]> files = [:]
        new ZipInputStream(new ByteArrayInputStream(bundle)).withCloseable { ZipInputStream zip ->
            for (def entry = zip.nextEntry; entry != null; entry = zip.nextEntry) {
                if (!entry.directory) {
                    files[entry.name] = zip.readAllBytes()
                }
            }
        }
        files
    }

    /** What is wrong with the bundle: each .pom and .jar needs its .md5, .sha1 and .asc. */
    private static List<String> validate(Map<String, byte[]> files) {
        final List<String> errors = []
        // Only checksums and the presence of each .asc are checked; the Central Publisher API also
        // verifies the signatures and requires more, such as sources and javadoc jars, so a bundle
        // that passes here can still fail there.
        files.findAll { String n, byte[] b -> n.endsWith('.pom') || n.endsWith('.jar') }.each { String n, byte[] b ->
            [md5: 'MD5', sha1: 'SHA-1'].each { String ext, String algorithm ->
                final String expected = MessageDigest.getInstance(algorithm).digest(b).encodeHex().toString()
                final byte[] sum = files["${n}.${ext}".toString()]
                if (sum == null) {
                    errors << "Missing ${n}.${ext}".toString()
                } else if (new String(sum, StandardCharsets.US_ASCII).trim().tokenize()[0] != expected) {
                    errors << "${n}.${ext} does not match".toString()
                }
            }
            if (!files.containsKey("${n}.asc".toString())) {
                errors << "Missing signature ${n}.asc".toString()
            }
        }
        errors
    }

    private static Map<String, String> query(HttpExchange ex) {
        (ex.requestURI.rawQuery ?: '').tokenize('&').collectEntries { String pair ->
            final List<String> kv = pair.tokenize('=')
            [(URLDecoder.decode(kv[0], 'UTF-8')): kv.size() > 1 ? URLDecoder.decode(kv[1], 'UTF-8') : '']
        } as Map<String, String>
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8)
        if (contentType) {
            ex.responseHeaders.add('Content-Type', contentType)
        }
        ex.sendResponseHeaders(code, bytes.length)
        ex.responseBody.write(bytes)
    }

    /** Error answers carry a plain body and no content type. */
    private static void fail(HttpExchange ex, int code, String message) {
        send(ex, code, null, message)
    }

    private static class Deployment {
        Deployment(boolean automatic, Map<String, byte[]> files) {
            this.files = files
            this.errors = validate(files)
            this.states = ['PENDING', 'VALIDATING'] + (
                errors ? ['FAILED'] : (automatic ? ['VALIDATED', 'PUBLISHING', 'PUBLISHED'] : ['VALIDATED'])
            )
        }

        /** The next state, one per poll, staying at the last one. */
        synchronized String poll() {
            // The state moves on with each status request and not with time, unlike the real
            // service, which advances a deployment as it processes it; the number of polls a test
            // makes thus fixes the state it sees.
            states[Math.min(polls++, states.size() - 1)]
        }

        final Map<String, byte[]> files
        final List<String> errors
        final List<String> states
        int polls = 0
        boolean unpacked = false
    }

    private final String token
    private final File repository
    private final HttpServer server
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<>()
}
