/*
 * Checks the engine's traffic to a CentralServer that CentralTestSupport.startAll starts, together
 * with the engine, once for the class. The traffic covered is commits, totals queued while central
 * is down, status reports, console requests and map distribution. Tests drive the engine through
 * RequestInterpreter, or by placing files for the server to hand out. They then read back what
 * central stored through received(method), and use waitFor when the engine acts on its own
 * threads.
 */
package transactions

import static transactions.CentralTestSupport.*

import cache.CacheDataManager
import cache.Configuration

import central.CentralServer

import communication.PromoCentralClient

import engine.interpreter.RequestInterpreter

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class CentralTrafficTest {

    static CentralServer central

    @BeforeClass
    static void start() {
        // One server and one engine are shared by all tests, so received lists hold messages from
        // earlier tests too.
        central = startAll()
    }

    @AfterClass
    static void stop() {
        stopAll(central)
    }

    @Test
    void committedTicketReachesCentralAsTransaction() {
        String answer = new RequestInterpreter().interpret(commit).evaluate()
        Map tx = json(central.received('commit').last())
        assert tx.transactionType == 'COMMIT' && tx.storeCode == '1' && tx.terminalCode == '1'
        // The transaction id in the engine's answer is the one central received.
        assert new XmlSlurper().parseText(answer).@transaction == tx.transactionId
    }

    @Test
    void saleTotalledWhileCentralIsDownIsQueuedAndSentWhenBack() {
        // Turns the commit into a total and adds an item X9 before the closing tag.
        String total = commit.replace('"commit"', '"total"').replace('</', '<item seq="2" code="X9" xprice="5" qty="1"/></')
        // Stopped before the request, so the total cannot reach central.
        central.stop()
        def answer = new XmlSlurper().parseText(new RequestInterpreter().interpret(total).evaluate())
        File queued = new File(Configuration.offlineFolder, "total_${answer.@transaction}.json")
        // The sale is answered with ack 0 and offline true, and the message is queued as
        // total_<id>.json in the offline folder.
        assert answer.@ack == '0' && answer.@offline == 'true' && queued.exists()
        ProcessorOffline.instance.processAndSend(new PromoCentralClient())
        // A send while central is down leaves the file in place.
        assert queued.exists()
        // A new server on the same port and folder, so the received history carries on.
        central = startCentral()
        // The engine's offline processing resends the file and removes it once central accepts it.
        assert waitFor { !queued.exists() }
        Map tx = json(central.received('total').last())
        assert tx.subMap(['transactionId', 'transactionType', 'offline']) == [transactionId: answer.@transaction.text(), transactionType: 'SALE', offline: true]
        assert tx.transactionBenefits
        answer = new XmlSlurper().parseText(new RequestInterpreter().interpret(total).evaluate())
        // With central back, a new total goes straight through and is not flagged offline.
        assert answer.@transaction == json(central.received('total').last()).transactionId && answer.@offline != 'true'
    }

    @Test
    void engineStatusReachesCentral() {
        // Status reports eventually show map 1 version 1 as active.
        assert waitFor { central.received('status').any { json(it).engineStatus.mapActives.find { it.keyMap == '1' && it.mapVersion == '1' } } }
        assert json(central.received('status').last()).engineStatus.engineId == '1'
    }

    @Test
    void consoleRequestIsFetchedExecutedAndAnswered() {
        // A CFSCP request with token T1 that renames the engine; place makes it appear all at
        // once, so it is never read half-written.
        place('requests/1.json', '{"type":"ENGINE_CONFIGURATION","content":{"action":"CFSCP","token":"T1",' +
                '"payload":[{"key":"general/engineName","value":"renamed"}]}}')
        assert waitFor { central.received('engineRequest').any { json(it).command == 'DAEX' } }
        Map answer = json(central.received('engineRequest').find { json(it).command == 'DAEX' })
        // The reply keeps the token and answers with action CFACK.
        assert answer.type == 'ENGINE_CONFIGURATION' && json(answer.payload).subMap(['token', 'action']) == [token: 'T1', action: 'CFACK']
        assert Configuration.engineName == 'renamed'
    }

    @Test
    void mapPlacedOnCentralIsDownloadedAndLoaded() {
        String xml = new File('conf/maps/1/1.xml').text
        place('maps/3/1.xml', xml)
        // The map for store 3 becomes active with version 1 once downloaded.
        assert waitFor { CacheDataManager.activeMap['3']?.mapVersion == 1 }
        assert new File(Configuration.mapDirectory, '3/1.xml').text == xml
        // The distributionId the engine reports is the map's path relative to central's maps
        // folder.
        assert central.received('status')*.with { json(it).engineStatus }.find { it.action == 'REQUEST_DISTRIBUTION_MAP_PROCESS' }.distributionId == '3/1.xml'
    }
}
