/*
 * Stand-in for the central promotion server (promoCentral/url), to run and test the engine on this
 * machine; it is not part of the engine. It answers only what communication.PromoCentralClient calls:
 *   POST .../oauth/token   password grant: the user and password it was started with get a Bearer
 *                          token, anyone else a 401.
 *   POST .../api/<method>  with such a token (401 without): the gzip+Base64 body is stored decoded as
 *                          <dir>/received/<method>/<n>.json and the reply is {ack, type, keepProcessing,
 *                          content (gzip+Base64)}, where content is
 *     engineRequest: the oldest console request put in <dir>/requests/ as {"type": .., "content": {..}}
 *                    of the type asked for (any type when none is asked), removed once served;
 *     status:        the map distribution exchange for the maps put in <dir>/maps/<store>/<version>.xml,
 *                    each handed out once (then moved to <dir>/distributed/);
 *     other methods: the oldest reply put in <dir>/replies/<method>/, else for a transaction the
 *                    receipt <message ack="0" transaction="<its transactionId>"/>, for others {}.
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" central.CentralServer port=8090 dir=data/central user=engine password=engine
 */
package central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.io.FileType
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.xml.XmlUtil

import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class CentralServer {
    File dir
    String user, password
    Set<String> tokens = Collections.synchronizedSet(new HashSet<String>())
    HttpServer server

    static void main(String[] args) {
        Map<String, String> p = args.collectEntries { it.split('=', 2) as List }
        new CentralServer(new File(p.dir ?: 'data/central'), p.user ?: 'engine', p.password ?: 'engine').start((p.port ?: '8090') as int)
    }

    CentralServer(File dir, String user, String password) {
        this.dir = dir; this.user = user; this.password = password
    }

    CentralServer start(int port) {
        server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext('/') { HttpExchange ex ->
            try { handle(ex) } catch (Exception e) { e.printStackTrace(); reply(ex, 500, 'text/plain', e.toString()) }
        }
        server.start()
        println "central stand-in on port ${port}, folder ${dir.absolutePath}"
        return this
    }

    void stop() { server.stop(0) }

    /** Decoded messages received for a method, oldest first. */
    List<String> received(String method) {
        (new File(dir, "received/$method").listFiles() ?: []).sort { it.name }*.getText('UTF-8')
    }

    void handle(HttpExchange ex) {
        String path = ex.requestURI.path
        String body = ex.requestBody.getText('UTF-8')
        if (path.endsWith('/oauth/token')) {
            Map form = body.split('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
            if (form.grant_type != 'password' || form.username != user || form.password != password) {
                println "refused login of ${form.username}"
                reply(ex, 401, 'application/json', '{"error":"invalid_grant"}'); return
            }
            String token = UUID.randomUUID().toString()
            tokens << token
            reply(ex, 200, 'application/json', JsonOutput.toJson([access_token: token, token_type: 'bearer'])); return
        }
        def m = path =~ '/api/([^/]+)$'
        if (!m.find()) { reply(ex, 404, 'text/plain', 'not found'); return }
        if (!(((ex.requestHeaders.getFirst('Authorization') ?: '') - 'Bearer ') in tokens)) { reply(ex, 401, 'text/plain', 'unauthorized'); return }
        String method = m.group(1)
        String text = decode(body)
        store(method, text)
        Map answer = method == 'engineRequest' ? consoleRequest(text) : method == 'status' ? status(text) : receipt(method, text)
        reply(ex, 200, 'application/json', JsonOutput.toJson([ack: 0] + answer + [content: encode(answer.content as String)]))
    }

    synchronized void store(String method, String text) {
        File d = new File(dir, "received/$method")
        d.mkdirs()
        new File(d, String.format('%06d.json', d.list().length + 1)).setText(text, 'UTF-8')
    }

    Map consoleRequest(String text) {
        String type = new JsonSlurper().parseText(text).type ?: ''
        File next = oldest(new File(dir, 'requests')).find { !type || new JsonSlurper().parse(it).type == type }
        if (!next) return [content: '{}']
        Map request = (Map) new JsonSlurper().parse(next)
        next.delete()
        return [type: request.type, keepProcessing: true, content: JsonOutput.toJson(request.content)]
    }

    Map status(String text) {
        Map status = (Map) new JsonSlurper().parseText(text).engineStatus
        File maps = new File(dir, 'maps')
        File map = pendingMaps(maps)[0]
        if (status.action == 'REQUEST_DISTRIBUTION_MAP' && map) {
            String id = maps.toPath().relativize(map.toPath()).toString()
            String xml = map.getText('UTF-8')
            File done = new File(dir, "distributed/$id")
            done.parentFile.mkdirs()
            map.renameTo(done)
            return [content: JsonOutput.toJson([engineStatus: [action: 'RESPONSE_DISTRIBUTION_MAP', distributionId: id,
                    relativePath: maps.toPath().relativize(map.parentFile.toPath()).toString(), fileName: map.name, mapCompress: encode(xml)]])]
        }
        return [content: JsonOutput.toJson([engineStatus: pendingMaps(maps) ? [action: 'HAS_PENDING_DISTRIBUTION_MAPS'] : [:]])]
    }

    Map receipt(String method, String text) {
        File given = oldest(new File(dir, "replies/$method"))[0]
        if (given) {
            String content = given.getText('UTF-8')
            given.delete()
            return [content: content]
        }
        def message = text.startsWith('{') ? new JsonSlurper().parseText(text) : [:]
        String id = message instanceof Map ? message.transactionId : null
        return [content: id == null ? '{}' : "<message ack=\"0\" transaction=\"${XmlUtil.escapeXml(id)}\"/>"]
    }

    static List<File> oldest(File d) {
        (d.listFiles()?.findAll { it.file } ?: []).sort { it.name }
    }

    static List<File> pendingMaps(File maps) {
        List<File> files = []
        if (maps.directory) maps.eachFileRecurse(FileType.FILES) { files << it }
        return files.sort { it.path }
    }

    static String decode(String body) {
        if (!body) return ''
        try {
            return new GZIPInputStream(new ByteArrayInputStream(body.decodeBase64())).getText('UTF-8')
        } catch (IOException ignored) {
            return body
        }
    }

    static String encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        new GZIPOutputStream(out).withStream { it.write(text.getBytes('UTF-8')) }
        return out.toByteArray().encodeBase64().toString()
    }

    static void reply(HttpExchange ex, int code, String type, String text) {
        byte[] bytes = text.getBytes('UTF-8')
        ex.responseHeaders.set('Content-Type', "${type}; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.length)
        ex.responseBody.withStream { it.write(bytes) }
    }
}
