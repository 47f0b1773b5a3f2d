/*
 * The price of one item code in one price list, kept in CacheDataManager.skus.
 */
package prices

class PriceListItem implements Serializable {
    String priceListId
    String code
    double price
    Date lastUpdate
}
