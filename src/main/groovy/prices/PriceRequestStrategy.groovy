/*
 * Handles price list replies from central. The JSON content holds a priceLists array; each list
 * has an id, an optional lastUpdate in epoch milliseconds, the stores it applies to and its items
 * as code and price, for example
 * {"priceLists":[{"id":"PL1","lastUpdate":1700000000000,"stores":["S1"],"items":[{"code":"A1","price":9.5}]}]}.
 * Each list replaces its entry in CacheDataManager.priceLists, its items are stored in
 * CacheDataManager.skus under "<list id>_<lower-case code>" (item codes are kept lower-case), and
 * the list id is added to each store's list ids. It returns no follow-up request.
 */
package prices

import cache.CacheDataManager

import communication.PromoCentralClient

import groovy.lang.Singleton
import groovy.util.logging.Log

import org.eclipse.jetty.util.ajax.JSON

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.RequestStrategy

@Singleton
@Log
class PriceRequestStrategy implements RequestStrategy {

    static String STRATEGY_TYPE = 'PRICES'

    @Override
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
        log.fine("-->PriceRequestStrategy.doProcess")
        def json = JSON.parse(consoleRemoteResponse.content)
        json['priceLists']?.each { Map pl ->
            String id = pl['id']
            Date lastUpdate = pl['lastUpdate'] ? new Date(pl['lastUpdate'] as long) : new Date()
            CacheDataManager.priceLists.put(id, new PriceList(id: id, lastUpdate: lastUpdate))
            pl['items']?.each { Map item ->
                String code = (item['code'] as String).toLowerCase()
                CacheDataManager.skus.put(id + '_' + code,
                        new PriceListItem(priceListId: id, code: code, price: item['price'] as double, lastUpdate: lastUpdate))
            }
            // A new list is put back, since a cached value changed in place is not written to the store.
            pl['stores']?.each { String store ->
                List<String> ids = new ArrayList<String>(CacheDataManager.storePriceLists.get(store) ?: [])
                if (!ids.contains(id)) ids.add(id)
                CacheDataManager.storePriceLists.put(store, ids)
            }
            PriceListManager.lastUpdate = lastUpdate
        }
        return null
    }
}
