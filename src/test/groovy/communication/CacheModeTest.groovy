/*
 * Starts the REST server with promotionCacheMode set through an override file. It checks that a
 * store's map is loaded on its first request and used for later ones. It also checks that a map
 * version that is on disk but not yet loaded is answered with the active map.
 */
package communication

import org.junit.Test

import static communication.ServerTestSupport.*

class CacheModeTest {

    static final String SALE = '<message store="1" terminal="1" evaluate="true" map-version="1">' +
            '<item seq="1" code="D1" xprice="100" qty="1"/><item seq="3" code="B1" xprice="20" qty="1"/></message>'

    @Test
    void firstRequestLoadsItsMapAndALaterOneIsAnsweredFromIt() {
        File override = File.createTempFile('override', '.xml')
        override.text = '<config><general><promotionCacheMode>true</promotionCacheMode></general></config>'
        File dir = startRest('none', override.absolutePath)
        def rsp = new XmlSlurper().parseText(get(evaluateUrl(SALE)))
        // The first request arrives before the map is loaded, so it gets a non-zero ack.
        assert rsp.@ack != '0'
        // Polls up to 100 times, 300 ms apart (about 30 s), until the map answers with ack 0.
        for (int i = 0; i < 100 && rsp.@ack != '0'; i++) {
            Thread.sleep(300)
            rsp = new XmlSlurper().parseText(get(evaluateUrl(SALE)))
        }
        // Version 1 answered, and this sale triggers no promotion.
        assert rsp.@ack == '0' && rsp.@mapversion == '1' && !rsp.optional.size()
        // a version on disk but not yet loaded is answered with the store's active map while it loads
        new File(dir, 'conf/maps/1/2.xml').bytes = new File(dir, 'conf/maps/1/1.xml').bytes
        rsp = new XmlSlurper().parseText(get(evaluateUrl(SALE.replace('map-version="1"', 'map-version="2"'))))
        assert rsp.@mapversion == '1'
    }
}
