/*
 * Resolves ticket prices from the price list caches of CacheDataManager. With general/disablePrices
 * set, tickets get no prices.
 */
package prices

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import groovy.lang.Singleton
import groovy.util.logging.Log

@Singleton
@Log
class PriceListManager {

    static Date lastUpdate

    /**
     * After a restart nothing has been received yet, so the latest update of the stored lists is
     * used.
     */
    static Date getLastUpdate() {
        return lastUpdate ?: CacheDataManager.priceLists.values()*.lastUpdate.findAll().max()
    }

    /**
     * Sets the ticket's price list ids to the lists registered for its store.
     */
    void fillPriceListTicket(Ticket ticket) {
        ticket.priceListIds.clear()
        List<String> ids = CacheDataManager.storePriceLists.get(ticket.store)
        if (ids) ticket.priceListIds.addAll(ids)
    }

    /**
     * Gives each item the price of the first price list of the ticket that has one for its code:
     * unitprice is the list price and xprice that price times the quantity.
     */
    void processSalePrices(Ticket ticket) {
        if (Configuration.isPricesDisabled) return
        fillPriceListTicket(ticket)
        getTicketPrices(ticket).each { Item item ->
            PriceListItem pli = CacheDataManager.skus.get(item.priceListId + '_' + item.code)
            item.unitprice = pli.price
            item.xprice = pli.price * item.qty
        }
    }

    /**
     * Marks each item with the first price list of the ticket that has a price for its code and
     * returns the marked items.
     */
    List<Item> getTicketPrices(Ticket ticket) {
        List<Item> result = []
        if (ticket == null || Configuration.isPricesDisabled) return result
        ticket.items.values().each { Item item ->
            for (String plId in ticket.priceListIds) {
                PriceListItem pli = CacheDataManager.skus.get(plId + '_' + item.code)
                if (pli) {
                    item.priceListId = plId
                    item.priceListLastUpdate = pli.lastUpdate
                    result.add(item)
                    break
                }
            }
        }
        return result
    }
}
