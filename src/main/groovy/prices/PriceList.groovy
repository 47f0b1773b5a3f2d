/*
 * A price list kept in CacheDataManager.priceLists under its id.
 */
package prices

class PriceList implements Serializable {
    String id
    Date lastUpdate
}
