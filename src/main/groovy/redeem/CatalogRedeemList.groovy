/*
 * A catalog redeem list kept in CacheDataManager.catalogRedeemBuffer.
 */
package redeem

class CatalogRedeemList implements Serializable {
    String id
    Map<String, String> items = [:]
}
