/*
 * Resolves ticket prices from the price list caches of CacheDataManager.
 */
package prices

import cache.CacheDataManager

import catalog.Item
import catalog.Ticket

import groovy.lang.Singleton
import groovy.util.logging.Log

@Singleton
@Log
class PriceListManager {

    static Date lastUpdate

    static Date getLastUpdate() {
        return lastUpdate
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
     * Marks each item with the first price list of the ticket that has a price for its code.
     */
    void processSalePrices(Ticket ticket) {
        fillPriceListTicket(ticket)
        getTicketPrices(ticket)
    }

    List<Item> getTicketPrices(Ticket ticket) {
        List<Item> result = []
        if (ticket == null) return result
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
