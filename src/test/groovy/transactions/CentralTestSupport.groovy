/*
 * Starts the central stand-in (stubs/central) on a free port, and the engine out of simulation on a
 * copy of conf/ under a temp folder, with promoCentral/url pointing at the stand-in and map and
 * offline checks every second.
 */
package transactions

import cache.Configuration

import central.CentralServer

import communication.ServerTestSupport

import groovy.json.JsonSlurper

class CentralTestSupport {

    static File dir = File.createTempDir()
    static int port = new ServerSocket(0).withCloseable { it.localPort }
    static String commit = '<message store="1" terminal="1" status="commit"><item seq="1" code="D1" xprice="100" qty="1"/></message>'

    static CentralServer startCentral(String password = 'engine') {
        new CentralServer(new File(dir, 'central'), 'engine', password).start(port)
    }

    /** The stand-in, then the engine pointing at it */
    static CentralServer startAll(String password = 'engine') {
        CentralServer central = startCentral(password)
        startEngine()
        return central
    }

    static void stopAll(CentralServer central) {
        Configuration.continueReading = false
        central.stop()
    }

    static void startEngine() {
        File config = new File(dir, 'config.xml')
        config.text = ServerTestSupport.copyConf(dir)
                .replace('<simulation>true<', '<simulation>false<').replaceAll('<check>\\d+<', '<check>1<')
                .replaceAll('<url>http[^<]*<', "<url>http://localhost:${port}/central<").replaceAll('<timeout>\\d+<', '<timeout>5<')
        assert Configuration.initialize([config: config.absolutePath, override: new File(dir, 'override.xml').absolutePath])
    }

    /** Puts a file where the stand-in serves it from, whole at once. */
    static void place(String path, String text) {
        File part = new File(dir, 'part.tmp')
        part.text = text
        File target = new File(dir, "central/$path")
        target.parentFile.mkdirs()
        assert part.renameTo(target)
    }

    static boolean waitFor(Closure<Boolean> done) {
        long end = System.currentTimeMillis() + 60000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(200)
        return done()
    }

    static Map json(String text) {
        (Map) new JsonSlurper().parseText(text)
    }
}
