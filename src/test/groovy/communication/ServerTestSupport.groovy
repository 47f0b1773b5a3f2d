/*
 * Starts the engine as its README does, on a copy of conf/ under a temp folder, free ports, the
 * given security type and an optional override file, and sends it requests.
 */
package communication

import groovy.io.FileType

class ServerTestSupport {

    static int restPort = freePort()
    static int socketPort = freePort()

    static int freePort() {
        new ServerSocket(0).withCloseable { it.localPort }
    }

    /** Copies conf/ under dir with the data folders, and gives conf/config.xml with its directories moved there. */
    static String copyConf(File dir) {
        new File('conf').eachFileRecurse(FileType.FILES) { File f ->
            File copy = new File(dir, f.path)
            copy.parentFile.mkdirs()
            copy.bytes = f.bytes
        }
        new File(dir, 'data/offline').mkdirs()
        return new File('conf/config.xml').text.replaceAll('>(conf|data)/', ">${dir.absolutePath}/\$1/")
    }

    static String config(String securityType = 'none') {
        File dir = File.createTempDir()
        File config = new File(dir, 'config.xml')
        config.text = copyConf(dir)
                .replace('<rest>8080<', "<rest>${restPort}<").replace('<socket>8081<', "<socket>${socketPort}<")
                .replace('<securityType>none<', "<securityType>${securityType}<")
        return "config=${config.absolutePath}"
    }

    /** Starts RestServer and gives the temp folder of its configuration. */
    static File startRest(String securityType = 'none', String override = null) {
        String[] args = [config(securityType)] + (override ? ["override=${override}".toString()] : [])
        Thread.start { RestServer.main(args) }
        long end = System.currentTimeMillis() + 60000
        while (System.currentTimeMillis() < end) {
            try {
                if (new URL("http://localhost:${restPort}/engine/ping").openConnection().responseCode) break
            } catch (IOException ignored) {
                Thread.sleep(300)
            }
        }
        return new File(args[0] - 'config=').parentFile
    }

    static HttpURLConnection call(String path, String body = null, Map<String, String> headers = [:]) {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:${restPort}/engine/${path}").openConnection()
        headers.each { k, v -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.withWriter('UTF-8') { it << body }
        }
        return c
    }

    static String get(String path, Map<String, String> headers = [:]) {
        call(path, null, headers).inputStream.getText('UTF-8')
    }

    static String evaluateUrl(String request) {
        "evaluate?request=${URLEncoder.encode(request, 'UTF-8')}"
    }
}
