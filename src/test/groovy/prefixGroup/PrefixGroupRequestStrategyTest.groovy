/*
 * Tests PREFIX_GROUP replies from central. receive passes JSON to the strategy that
 * FactoryRequestStrategy creates, which stores each company's groups in the cache that
 * CacheTestSupport starts. planApplies asks whether a card payment with a given prefix matches a
 * payment plan limited to group GOLD. The cache is stopped after each test.
 */
package prefixGroup

import cache.CacheDataManager
import cache.CacheTestSupport

import catalog.Ticket

import engine.benefit.PaymentPlanBenefit

import org.junit.After
import org.junit.Test

import transactions.FactoryRequestStrategy

class PrefixGroupRequestStrategyTest {

    /**
     * A fresh cache folder for each test instance; restart(dir) reloads from it.
     */
    File dir = CacheTestSupport.start()

    @After
    void tearDown() {
        CacheDataManager.eCacheManager.stop()
    }

    private static void receive(String json) {
        FactoryRequestStrategy.instance.create('PREFIX_GROUP').doProcess(null, CacheTestSupport.reply('PREFIX_GROUP', json))
    }

    private static boolean planApplies(String prefix) {
        Ticket t = new Ticket(companyId: '1', store: 'S1')
        // Adds a CARD payment with sequence 1, which is the entry plan.matches is given.
        t.addElement('payment', 1, [type: 'CARD', prefix: prefix])
        PaymentPlanBenefit plan = new PaymentPlanBenefit()
        plan.setPrefixes('GOLD')
        return plan.matches(t.payments[1])
    }

    @Test
    void prefixGroupIsStoredSurvivesRestartAndSelectsTheCard() {
        receive('{"prefixGroupsByCompany":{"1":[{"name":"GOLD","ranges":[[450000,459999]]},{"name":"OTHER","ranges":[[1,2]]}]}}')
        CacheTestSupport.restart(dir)

        // 451234 lies in GOLD's range 450000–459999, and the groups belong to company 1 only, so
        // company 2 gets none.
        assert PrefixGroupManager.instance.getListGroupsFromPrefix('451234', '1') as List == ['GOLD']
        assert PrefixGroupManager.instance.getListGroupsFromPrefix('451234', '2').length == 0
        assert planApplies('451234')
        // 461234 falls outside every GOLD range.
        assert !planApplies('461234')
    }

    @Test
    void groupWithoutRangesIsRemoved() {
        receive('{"prefixGroupsByCompany":{"1":[{"name":"GOLD","ranges":[[450000,459999]]}]}}')
        // A second reply that gives GOLD no ranges removes it, so a prefix inside its old range no
        // longer matches.
        receive('{"prefixGroupsByCompany":{"1":[{"name":"GOLD","ranges":[]}]}}')
        assert !planApplies('451234')
    }
}
