/*
 * Loads conf/config.xml with its directories moved under a temp folder and opens the caches of
 * CacheDataManager there (no promocache.xml, so the built-in cache definitions are used).
 */
package cache

import communication.config.ConfigReader

import helpers.ZipHelper

import transactions.ConsoleRemoteResponse

class CacheTestSupport {

    static File start(File dir = File.createTempDir()) {
        String xml = new File('conf/config.xml').text.replaceAll('>(conf|data)/', ">${dir.absolutePath}/\$1/")
        new File(dir, 'data/offline').mkdirs()
        Configuration.reader = new ConfigReader(xml)
        Configuration.reader.ovrLoad(new File(dir, 'override.xml').absolutePath)
        Configuration.loadRuntimeValues()
        CacheDataManager.instance.initBuffers([cache: new File(dir, 'none.xml').absolutePath])
        return dir
    }

    static void restart(File dir) {
        CacheDataManager.eCacheManager.stop()
        CacheDataManager.instance.initBuffers([cache: new File(dir, 'none.xml').absolutePath])
    }

    /** A console reply as central sends it, with gzip/Base64 content. */
    static ConsoleRemoteResponse reply(String type, String json) {
        new ConsoleRemoteResponse(type: type, content: ZipHelper.getCompressedString(json))
    }
}
