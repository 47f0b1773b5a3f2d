/*
 * Tests PRICES replies. A price list for store S1 is stored through the PRICES strategy, survives
 * a cache restart, and is then used by PriceListManager to price a ticket. ticket() builds an S1
 * ticket with A1 at 20 and B2 at 7, and only A1 is in list PL1.
 */
package prices

import cache.CacheDataManager
import cache.CacheTestSupport
import cache.Configuration

import catalog.Item
import catalog.Ticket

import org.junit.After
import org.junit.Test

import transactions.FactoryRequestStrategy

class PriceRequestStrategyTest {

    File dir = CacheTestSupport.start()

    @After
    void tearDown() {
        CacheDataManager.eCacheManager.stop()
    }

    private static Ticket ticket() {
        Ticket t = new Ticket(store: 'S1')
        t.addElement('item', 1, [code: 'A1', qty: '1', xprice: '20'])
        t.addElement('item', 2, [code: 'B2', qty: '1', xprice: '7'])
        return t
    }

    @Test
    void priceListIsStoredSurvivesRestartAndPricesTheTicket() {
        FactoryRequestStrategy.instance.create('PRICES').doProcess(null, CacheTestSupport.reply('PRICES',
                '{"priceLists":[{"id":"PL1","lastUpdate":1700000000000,"stores":["S1"],"items":[{"code":"A1","price":12.5}]}]}'))
        CacheTestSupport.restart(dir)
        // Cleared, so the final assert can pass only if the last-update date is derived again from
        // the stored list.
        PriceListManager.lastUpdate = null

        assert CacheDataManager.storePriceLists.get('S1') == ['PL1']
        Ticket t = ticket()
        PriceListManager.instance.processSalePrices(t)
        Item a1 = t.items[1]
        // A1 takes the list price 12.5 as its unit price, and with qty 1 its xprice is 12.5 too.
        assert a1.priceListId == 'PL1' && a1.unitprice == 12.5d && a1.xprice == 12.5d
        // B2 is not in the list, so it keeps its own 7 and no list id.
        assert t.items[2].xprice == 7d && t.items[2].priceListId == null
        List<Item> prices = PriceListManager.instance.getTicketPrices(t)
        // The code was sent as 'A1' and comes back lowercased.
        assert prices*.code == ['a1']
        assert prices[0].buildPriceResponseMap().priceListId == 'PL1'
        // The reply's lastUpdate, in epoch milliseconds, is returned as a Date.
        assert PriceListManager.getLastUpdate() == new Date(1700000000000L)
    }

    @Test
    void disabledPricesLeaveTheTicketAlone() {
        FactoryRequestStrategy.instance.create('PRICES').doProcess(null, CacheTestSupport.reply('PRICES',
                '{"priceLists":[{"id":"PL1","stores":["S1"],"items":[{"code":"A1","price":12.5}]}]}'))
        // With prices disabled, processSalePrices leaves xprice at 20, and getTicketPrices returns
        // nothing even though the ticket names PL1.
        Configuration.isPricesDisabled = true
        Ticket t = ticket()
        PriceListManager.instance.processSalePrices(t)
        assert t.items[1].xprice == 20d && t.items[1].priceListId == null
        t.priceListIds << 'PL1'
        assert PriceListManager.instance.getTicketPrices(t) == []
    }
}
