/*
 * Feeds an exclusion-date reply through FactoryRequestStrategy on fresh caches and checks, through
 * CyteNexManager, which promotions are excluded on which day.
 */
package cyteNex

import cache.CacheDataManager
import cache.CacheTestSupport

import catalog.Ticket

import org.junit.After
import org.junit.Test

import transactions.FactoryRequestStrategy

class CyteNexRequestStrategyTest {

    File dir = CacheTestSupport.start()

    @After
    void tearDown() {
        CacheDataManager.eCacheManager.stop()
    }

    @Test
    void exclusionDateReachesTheManagerAndExcludesThePromotion() {
        // A null return means no follow-up request.
        assert FactoryRequestStrategy.instance.create('PROMOTION_EXCLUSION_DATE').doProcess(null, CacheTestSupport.reply('PROMOTION_EXCLUSION_DATE',
                '{"cyteNexByCompany":{"1":[{"storeCode":"S1","exclusionDate":"20240105","promotionNames":"P1&join;"}]}}')) == null
        Ticket t = new Ticket(companyId: '1', store: 'S1', date: Date.parse('yyyyMMdd', '20240105'))
        assert CyteNexManager.instance.promotionNameInExclusionDate(t, 'P1')
        // Only the promotion named in the reply is excluded.
        assert !CyteNexManager.instance.promotionNameInExclusionDate(t, 'P2')
        t.date = Date.parse('yyyyMMdd', '20240106')
        // The exclusion holds on 20240105 only; the next day P1 applies again.
        assert !CyteNexManager.instance.promotionNameInExclusionDate(t, 'P1')
    }
}
