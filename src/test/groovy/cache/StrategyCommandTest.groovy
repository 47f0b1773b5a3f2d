/*
 * Drives console reply handling against caches that CacheTestSupport.start opens under a temp
 * folder. A configuration change is applied, written to override.xml and acknowledged. Another
 * configuration action only asks for pending work. An engine command fetches exclusion dates from
 * central and loads them into the manager. Each test instance opens its own caches in a field
 * initializer, and tearDown stops them.
 */
package cache

import communication.PromoCentralClient

import cyteNex.CyteNexManager

import catalog.Ticket

import groovy.json.JsonSlurper

import org.junit.After
import org.junit.Test

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.FactoryRequestStrategy

class StrategyCommandTest {

    /**
     * Runs once per test instance, so each test gets its own temp folder and caches; dir is kept
     * so override.xml can be read back.
     */
    File dir = CacheTestSupport.start()

    @After
    void tearDown() {
        // Stops the caches this instance opened, so the next test starts on its own.
        CacheDataManager.eCacheManager.stop()
    }

    @Test
    void configurationChangeIsAppliedSavedAndAcknowledged() {
        // Precondition: prices start enabled, so the assertion after the reply shows that the
        // reply made the change.
        assert !Configuration.isPricesDisabled
        ConsoleRequest ack = FactoryRequestStrategy.instance.create('ENGINE_CONFIGURATION').doProcess(null, CacheTestSupport.reply('ENGINE_CONFIGURATION',
                '{"action":"CFSCP","token":"T9","payload":[{"key":"general/disablePrices","value":"true"}]}'))
        assert Configuration.isPricesDisabled
        // The change is also persisted to override.xml under the temp folder.
        assert new XmlSlurper().parse(new File(dir, 'override.xml')).general.disablePrices.text() == 'true'
        assert ack.command == ConsoleRequest.CMD_DATA_EX && ack.type == 'ENGINE_CONFIGURATION'
        // The acknowledgement carries the request's token T9 and answers CFSCP with CFACK.
        assert new JsonSlurper().parseText(ack.payload).subMap(['token', 'action']) == [token: 'T9', action: 'CFACK']
    }

    @Test
    void otherConfigurationActionAsksForPendingWork() {
        // CFGCP applies no change, and the reply is a get-pending request of the same type.
        ConsoleRequest req = ConfigurationStrategy.instance.doProcess(null, CacheTestSupport.reply('ENGINE_CONFIGURATION', '{"action":"CFGCP"}'))
        assert req.command == ConsoleRequest.CMD_GET_PENDING && req.type == 'ENGINE_CONFIGURATION'
    }

    @Test
    void exclusionDateCommandFetchesAndLoadsTheDates() {
        List<Map> sent = []
        // Stub central that records each request it is sent and answers with one exclusion date
        // for company 1, store S1.
        PromoCentralClient central = new PromoCentralClient() {
            @Override
            ConsoleRemoteResponse sendMessage(String json, String method, boolean compress) {
                sent << new JsonSlurper().parseText(json)
                CacheTestSupport.reply('PROMOTION_EXCLUSION_DATE',
                        '{"cyteNexByCompany":{"1":[{"storeCode":"S1","exclusionDate":"20240105","promotionNames":"P1&join;"}]}}')
            }
        }
        FactoryRequestStrategy.instance.create('ENGINE_COMMAND').doProcess(central, CacheTestSupport.reply('ENGINE_COMMAND', '{"payload":"EXD"}'))
        // Exactly one request reached central: the EXD command asking for
        // PROMOTION_EXCLUSION_DATE.
        assert sent*.subMap(['command', 'type']) == [[command: 'EXD', type: 'PROMOTION_EXCLUSION_DATE']]
        Ticket t = new Ticket(companyId: '1', store: 'S1', date: Date.parse('yyyyMMdd', '20240105'))
        assert CyteNexManager.instance.promotionNameInExclusionDate(t, 'P1')
    }
}
