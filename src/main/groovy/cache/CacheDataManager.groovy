/*
 * Keeps the engine's shared state in static maps: promotion maps (versioned and active), tickets,
 * price lists, blacklist keys, limit balances and access tokens. Once initBuffers runs, most of
 * these maps are replaced by caches from one cache manager. Evaluation requests go through
 * mapForTicket, which finds or loads the map for a ticket, falling back to the active map of its
 * parent key. The limit methods work in sequence: prepareInfoLimitsByBenefit and
 * prepareBenefitLimits copy cached limit statuses onto the ticket, then
 * verifyBenefitPartialLimited and verifyBenefitTotalLimited use calculateLimit to consume those
 * balances and trim or block each applied benefit. stop shuts down the background threads and the
 * cache manager.
 */
package cache

import engine.benefit.BenefitBase
import engine.benefit.CalculatedCouponBenefit
import engine.benefit.LimitStatus
import engine.promotion.PromotionBase
import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply
import engine.response.EvaluationResponse
import engine.response.OptionalApply
import engine.response.RedeemWithOptionBenefitApply
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import enums.MapStatus

import groovy.lang.Singleton

import catalog.Ticket

import helpers.TicketHelper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import maps.MapBase
import maps.StarterMap
import maps.loader.MapReader

import org.infinispan.commons.marshall.JavaSerializationMarshaller
import org.infinispan.configuration.cache.ConfigurationBuilder
import org.infinispan.configuration.global.GlobalConfigurationBuilder
import org.infinispan.eviction.EvictionStrategy
import org.infinispan.manager.DefaultCacheManager
import org.infinispan.persistence.sifs.configuration.SoftIndexFileStoreConfigurationBuilder

import prices.PriceList
import prices.PriceListItem

import redeem.CatalogRedeemList

import transactions.CentralBackgroundProcess
import transactions.ProcessorAsyncBlackList

@Singleton
class CacheDataManager {

    /**
     * Created in initBuffers, either from an XML file or from built-in defaults, and stopped by
     * stop or finalize.
     */
    static DefaultCacheManager eCacheManager
    /**
     * Maps loaded by version, keyed by the ticket's keyMap. Until initBuffers runs, this and the
     * other ConcurrentHashMaps below are plain in-memory maps; initBuffers then points them at
     * named caches.
     */
    static ConcurrentMap<String,MapBase> maps = new ConcurrentHashMap<>()
    /**
     * Holds the active map per parent key, plus one companion entry per parent key ending in
     * "maxActive" that stores only the highest accepted version. getMapsActives filters those
     * companion entries out.
     */
    static ConcurrentMap<String,MapBase> activeMap = new ConcurrentHashMap<>()
    static ConcurrentMap<String,Ticket> tickets = new ConcurrentHashMap<>()
    /**
     * Blacklist keys in getLimitKey's "benefit_store_customer" form, where "-" stands for any
     * store or customer. benefitIsOnBlackList only checks whether a key is present.
     */
    static ConcurrentMap<String,Boolean> limits = new ConcurrentHashMap<>()
    /**
     * Time of last use in epoch milliseconds per ticket key, read by cleanTickets to expire
     * tickets.
     */
    static ConcurrentMap<String,Long> lastAccess = new ConcurrentHashMap<>()
    static ConcurrentMap<String,PriceList> priceLists = new ConcurrentHashMap<>()
    static ConcurrentMap<String,List<String>> storePriceLists = new ConcurrentHashMap<>()
    static ConcurrentMap<String,PriceListItem> skus = new ConcurrentHashMap<>()
    static ConcurrentMap<String, Map<String, Set<Integer[]>>> prefixGroups = new ConcurrentHashMap<>()
    static ConcurrentMap<String,CatalogRedeemList> catalogRedeemBuffer = new ConcurrentHashMap<>()
    /**
     * Limit statuses per limit key from getLimitKey, then per entry. prepareBenefitLimits clones
     * them onto each ticket, so consuming a balance on a ticket leaves these cached entries
     * unchanged.
     */
    static ConcurrentMap<String, HashMap<String,LimitStatus>> limitsStatus = new ConcurrentHashMap<>()
    static ConcurrentMap<String,String> cyteNex = new ConcurrentHashMap<>()
    /**
     * A plain map rather than a cache, keyed by ticket key and then element key. Entries are
     * dropped together with their ticket in cleanTickets.
     */
    static Map<String, Map<String, Map<String, String>>> originalAttributes = new ConcurrentHashMap<>()
    static Ticket stockItems = new Ticket()

    static final String LIMITTYPE_CODE_AMOUNT_MONEY = "benefitAmount"
    static final String LIMITTYPE_CODE_NUMBER_APPLICATIONS = "benefitApplicationCount"
    static final String LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED = "benefiedProductCount"
    static final String LIMITTYPE_CODE_NUMBER_COUPON_ISUSED = "issuedCouponsCount"
    static final String LIMITTYPE_CODE_LOYALTY_UNITS_AWARDED = "benefitPoints"
    static final String LIMITTYPE_CODE_AMOUNT_GIFTS_GIVEN = "giftBenefitCount"
    static final String LIMITTYPE_CODE_AMOUNT_GENERAL_GIVEN = "generalBenefitCount"
    static final String LIMITTYPE_CODE_AMOUNT_WALLET_GIVEN = "walletBenefitCount"

    /**
     * Limit types that count applications or issued items rather than amounts.
     * verifyBenefitTotalLimited handles only these, and verifyBenefitPartialLimited skips them.
     */
    public static String [] countTypeLimits = [
            CacheDataManager.LIMITTYPE_CODE_NUMBER_APPLICATIONS, CacheDataManager.LIMITTYPE_CODE_NUMBER_COUPON_ISUSED,
            CacheDataManager.LIMITTYPE_CODE_AMOUNT_GIFTS_GIVEN, CacheDataManager.LIMITTYPE_CODE_AMOUNT_GENERAL_GIVEN,
            CacheDataManager.LIMITTYPE_CODE_AMOUNT_WALLET_GIVEN] as String[]

    public static String [] pointsTypeBenefits = [ "FactorLoyaltyBenefit", "LoyaltyBenefit", "PercentLoyaltyBenefit" ] as String[]
    public static String [] quantityTypeLimits = [ CacheDataManager.LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED ] as String[]
    /**
     * Benefit types whose money limit is measured on the applied element's xprice. When that limit
     * trims xprice, points are scaled in proportion.
     */
    public static String [] loyaltyAmountLimitedBenefits = [ "CouponBenefit", "GiftBenefit", "FactorLoyaltyBenefit",
                                                             "PercentLoyaltyBenefit", "LoyaltyBenefit" ] as String[]
    /**
     * These two maps index the same tokens in both directions (user to token, token string to
     * user). getAccessToken keeps them in step, and validateAccessToken reads both; both methods
     * are synchronized, as request threads call them concurrently.
     */
    static Map<String, AccessToken> userAccessToken = new HashMap<String, AccessToken>()
    static Map<String, String> accessTokenUser = new HashMap<String, String>()

    private static final Logger log = Logger.getLogger( CacheDataManager.class.name )

    /**
     * Never returns null: if no active map exists for the key, it first stores a StarterMap
     * placeholder with version 0, valid from now until one day later (Groovy Date + 1 adds a day).
     * putIfAbsent keeps concurrent callers from overwriting a map that another thread has already
     * stored.
     */
    public static MapBase getActive(String keyMap){
        StarterMap map =new StarterMap()
        map.setMapVersion(0)
        map.setStartDate(new Date())
        map.setEndDate(new Date()+1)
        activeMap.putIfAbsent(keyMap, map)
        return activeMap[keyMap]
    }

    /**
     * Both entries are written under the parent key, not keyMap itself. A map older than the
     * current active one is only logged and ignored. A newer map or an equal version replaces it
     * and updates the "maxActive" companion entry, so versions never go backwards.
     */
    public static void setActive(String keyMap,MapBase map){
        MapBase curr = activeMap[Configuration.parentKey(keyMap)]
        if(curr && curr.mapVersion > map.mapVersion){
            if(log.isLoggable(Level.WARNING)) {
                log.warning("setActive: "+curr.mapVersion+' > '+map.mapVersion)
            }
        } else {
            activeMap[Configuration.parentKey(keyMap)] = map
            StarterMap maxActive =new StarterMap()
            maxActive.setMapVersion(map.mapVersion)
            activeMap[Configuration.parentKey(keyMap)+"maxActive"] = maxActive
        }
    }

    public static Map<String, MapBase> getMapsActives() {
        return activeMap.findAll { !it.getKey().contains("maxActive") }
    }

    /**
     * Removes the active map only when its version equals mapVersion, so a newer activation is
     * left alone. The removed map is returned through Groovy truth, so the result is true when
     * something was removed.
     */
    public static boolean removeIfActive(String keyMap,int mapVersion){
        String pKey = Configuration.parentKey(keyMap)
        if(pKey && activeMap[pKey] && activeMap[pKey].getMapVersion() == mapVersion){
            return activeMap?.remove(pKey)
        }
        return false
    }

    /**
     * Evaluates the ticket with its map, or returns the no-map error.
     */
    public static String evaluate(Ticket ticket){
        // Because of the Elvis operator, the no-map error is also returned when the map's result
        // is null or empty, not only when no map is found.
        MapBase base = mapForTicket(ticket)
        return base?.evaluate(ticket) ?: StarterMap.noMapError(ticket)
    }

    /**
     * Returns an empty list both when no map is found and when the map yields nothing.
     */
    public static List<OptionalApply> evaluateAsCollection(Ticket ticket){
        MapBase base = mapForTicket(ticket)
        return base?.evaluateAsCollection(ticket) ?: []
    }

    public static EvaluationResponse evaluateBase(Ticket ticket){
        MapBase base = mapForTicket(ticket)
        return base?.evaluateBase(ticket,false,false) ?: ResponseFactory.makeErrorResponse(ticket, ResponseCodes.NOT_VALID_ENGINE_ERROR)
    }

    /**
     * In promotion cache mode, a versioned map not yet in memory is queued in mapsToLoad and the
     * directory is rescanned. If its file exists, the ticket gets the active map for now. Only
     * when the previous load finished (loadedOk) does this start a full reload on a background
     * thread. The flags are checked and reset under a lock, and mapsToLoad is narrowed to this
     * version, so concurrent requests do not start a second reload. The simulation engine instead
     * reloads maps on every call. Finally, a ticket with a version gets that exact map, and one
     * without gets the active map.
     */
    public static MapBase mapForTicket(Ticket ticket){
        MapBase base
        MapReader mapReader = MapReader.getInstance()
        if(Configuration.isPromotionCacheMode){
            if(!maps.containsKey(ticket.keyMap)){
                Configuration.mapsToLoad?.add(ticket.mapVersion.toString())
                MapReader.getInstance().loadMapsFromDirectory()
                if(mapReader.fileList.containsKey(ticket.keyMap)){
                    synchronized(Configuration) {
                        if(Configuration.loadedOk){
                            Configuration.loadedOk = false
                            Configuration.mapActiveReady = false
                            Configuration.mapsToLoad.clear()
                            Configuration.mapsToLoad?.add(ticket.mapVersion.toString())
                            // reload all maps in the background
                            Thread.start("map_reader"){
                                MapReader.instance.loadMaps()
                            }
                        }
                    }
                    // This returns before the versioned lookup below, so the ticket is evaluated
                    // with the active map while the requested version loads.
                    return getActive(Configuration.parentKey(ticket.keyMap))
                }
            }
        } else if(Configuration.isSimulationEngine){
            mapReader.loadMaps()
        }
        if(ticket.mapVersion){
            // If the map is neither cached nor loadable, base stays null, and callers then return
            // their own no-map responses.
            if(maps.containsKey(ticket.keyMap) || tryLoadMapFromMapReader(mapReader, ticket)){
                base = maps[ticket.keyMap]
            }
        } else {
            base = getActive(ticket.keyMap)
        }
        return base
    }

    /**
     * The conditions short-circuit in order: the map must have a file, its status must be ACTIVE
     * or INACTIVE, and only then is it added to the cache, with the result of that call becoming
     * the return value.
     */
    private static boolean tryLoadMapFromMapReader(MapReader mapReader, Ticket ticket) {
        return mapReader.fileList.containsKey(ticket.keyMap) &&
                (mapReader.checkStatusById(ticket.keyMap) in [MapStatus.ACTIVE, MapStatus.INACTIVE]) &&
                mapReader.addMapToCache(ticket.keyMap)
    }

    /**
     * Returns the cached ticket for the message's key, or builds a new one from the message
     * fields. A new ticket is not stored until saveTicket is called. Groovy's Map.get(key,
     * default) also writes the empty default into msg for any missing field. Setting initTck
     * resets mapVersion to 0, so keyMap is then built with an empty version and resolves to the
     * active map.
     */
    public static Ticket getTicket(Map<String, String> msg, boolean initTck) {
        Ticket ticket
        String keyTicket = Configuration.getTicketKey(msg)
        if(tickets.containsKey(keyTicket)){
            ticket = tickets.get(keyTicket)
        } else {
            Ticket newTicket = new Ticket()
            newTicket.keyTicket = keyTicket
            newTicket.companyId = msg.get("companyId", "").toString()
            newTicket.store = msg.get("store", "").toString()
            newTicket.terminal = msg.get("terminal", "").toString() ?: ""
            newTicket.channel = msg.get("channel", "").toString()
            ticket = newTicket
        }
        if(initTck) {
            ticket.setMapVersion(0)
        }
        ticket.keyMap = Configuration.getMapKey(msg, ticket.mapVersion ? ticket.mapVersion.toString() : "")
        // Touching lastAccess here keeps a ticket that is only read from expiring in cleanTickets.
        lastAccess[keyTicket] = new Date().getTime()
        ticket
    }

    /**
     * Each save also sweeps expired tickets, so cleanup happens only as often as tickets are
     * saved.
     */
    public static void saveTicket(String key, Ticket ticket){
        tickets[key] = ticket
        lastAccess[key] = new Date().getTime()
        cleanTickets()
    }

    public static void saveOriginalAttributes(String key, String elemKey, Map<String, String> attributes) {
        originalAttributes.putIfAbsent(key, [:])
        originalAttributes[key][elemKey] = attributes
    }

    /**
     * Reading also creates an empty inner map for an unknown key, so the call returns null for a
     * missing element without throwing.
     */
    public static Map<String, String> getOriginalAttributes(String key, String elemKey) {
        originalAttributes.putIfAbsent(key, [:])
        originalAttributes[key][elemKey]
    }

    // drops tickets not accessed within the configured ticket cache time (seconds)
    public static void cleanTickets() {
        // Example: with ticketCacheTime 300, a ticket last touched 300001 ms ago is removed, and
        // one touched 300000 ms ago is kept. Keys are collected first and removed afterwards, so
        // lastAccess is not changed while it is being iterated.
        Long currentTime = new Date().getTime()
        List toDelete = []
        lastAccess.each { Map.Entry<String, Long> entry ->
            if (currentTime - entry.value > Configuration.ticketCacheTime*1000) {
                toDelete << entry.key
            }
        }
        toDelete.each { String key ->
            tickets.remove(key)
            originalAttributes.remove(key)
            lastAccess.remove(key)
        }
    }

    /**
     * Checks blacklist keys from widest to narrowest: the benefit for all stores and customers,
     * then for the ticket's store, then for its customer. With benefit "B1" and store "S5", the
     * second check looks for "B1_S5_-". The customer is the first customer on the cached copy of
     * the ticket, or "-" when there is none.
     */
    public static benefitIsOnBlackList(String benefitNumber, Ticket ticket) {
        if (limits.containsKey(benefitNumber + "_-_-")) {
            return true
        } else if (limits.containsKey(benefitNumber + "_" + ticket.store + "_-")) {
            return true
        } else {
            Ticket originalTicket = tickets.get(ticket.keyTicket) ?: ticket
            String customerId = originalTicket?.customers?.size() > 0 ? (originalTicket.customers?.values() as List)?.first()?.id : "-"
            if (limits.containsKey(benefitNumber + "_-_" + customerId)) {
                return true
            }
        }
        return false
    }

    /**
     * Defines every named cache with defaults when the config file is missing. Maps, tickets and
     * similar caches hold up to 1000 entries; the limit caches hold 10000 entries that expire
     * after one day. Price, prefix-group and exclusion-date caches are persisted to disk unless
     * debugging is on. With a config file, the cache manager must define all the cache names read
     * below. Afterwards the static maps are rebound to the caches, which Infinispan exposes as
     * ConcurrentMap, so any data put into them earlier is no longer reachable through these
     * fields.
     */
    boolean initBuffers(Map<String,String> params){
        String fileName = "./conf/promocache.xml"
        if(params.containsKey("cache")){
            fileName = params["cache"]
        }
        File configFile = new File( fileName )
        if(!configFile.exists()){
            log.warning("promocache.xml not found, using default values")
            org.infinispan.configuration.cache.Configuration cacheConfig = new ConfigurationBuilder().simpleCache(true)
                    .memory().evictionStrategy(EvictionStrategy.REMOVE).size(1000)
                    .jmxStatistics().available(false)
                    .build()
            org.infinispan.configuration.cache.Configuration limitsCacheConfig = new ConfigurationBuilder().simpleCache(true)
                    .memory().evictionStrategy(EvictionStrategy.REMOVE).size(10000).memory().expiration().lifespan(1, TimeUnit.DAYS)
                    .jmxStatistics().available(false)
                    .build()

            // The persisted caches hold Serializable price, prefix-group and exclusion-date values,
            // which are written to the store with Java serialization.
            GlobalConfigurationBuilder global = new GlobalConfigurationBuilder()
            global.serialization().marshaller(new JavaSerializationMarshaller())
                    .allowList().addRegexps('prices\\..*', 'redeem\\..*', 'java\\.util\\..*', 'java\\.lang\\..*')
            eCacheManager = new DefaultCacheManager(global.build())
            eCacheManager.defineConfiguration("maps-cache",cacheConfig)
            eCacheManager.defineConfiguration("activeMaps-cache",cacheConfig)
            eCacheManager.defineConfiguration("tickets-cache",cacheConfig)
            eCacheManager.defineConfiguration("limits-cache",limitsCacheConfig)
            eCacheManager.defineConfiguration("lastAccess-cache",cacheConfig)
            eCacheManager.defineConfiguration("redeem-cache",cacheConfig)
            eCacheManager.defineConfiguration("limitsStatus-cache",limitsCacheConfig)
            org.infinispan.configuration.cache.Configuration persistencePriceList = createConfigurationPersistenceCache("prices-pl-cache")
            org.infinispan.configuration.cache.Configuration persistenceSku = createConfigurationPersistenceCache("prices-sku-cache")
            org.infinispan.configuration.cache.Configuration persistenceStorePl = createConfigurationPersistenceCache("prices-storePl-cache")
            org.infinispan.configuration.cache.Configuration persistencePrefixGroup = createConfigurationPersistenceCache("prefix-group-cache")
            org.infinispan.configuration.cache.Configuration persistenceCyteNex = createConfigurationPersistenceCache("exclusionDate-group-cache")
            if (Configuration.debugging) {
                eCacheManager.defineConfiguration("prices-pl-cache",cacheConfig)
                eCacheManager.defineConfiguration("prices-sku-cache",cacheConfig)
                eCacheManager.defineConfiguration("prices-storePl-cache",cacheConfig)
                eCacheManager.defineConfiguration("prefix-group-cache",cacheConfig)
                eCacheManager.defineConfiguration("exclusionDate-group-cache",cacheConfig)
            } else {
                eCacheManager.defineConfiguration("prices-pl-cache",persistencePriceList)
                eCacheManager.defineConfiguration("prices-sku-cache",persistenceSku)
                eCacheManager.defineConfiguration("prices-storePl-cache",persistenceStorePl)
                eCacheManager.defineConfiguration("prefix-group-cache",persistencePrefixGroup)
                eCacheManager.defineConfiguration("exclusionDate-group-cache",persistenceCyteNex)
            }
        } else {
            eCacheManager = new DefaultCacheManager( fileName )
        }
        maps = eCacheManager.getCache( "maps-cache" )
        activeMap = eCacheManager.getCache( "activeMaps-cache" )
        tickets = eCacheManager.getCache( "tickets-cache" )
        limits = eCacheManager.getCache( "limits-cache" )
        lastAccess = eCacheManager.getCache( "lastAccess-cache" )
        priceLists = eCacheManager.getCache( "prices-pl-cache" )
        prefixGroups = eCacheManager.getCache( "prefix-group-cache" )
        storePriceLists = eCacheManager.getCache( "prices-storePl-cache" )
        skus = eCacheManager.getCache( "prices-sku-cache" )
        catalogRedeemBuffer = eCacheManager.getCache( "redeem-cache" )
        limitsStatus = eCacheManager.getCache( "limitsStatus-cache" )
        cyteNex = eCacheManager.getCache( "exclusionDate-group-cache" )

        return true
    }

    /**
     * Builds a disk-backed configuration stored under "<dataDir>/<cacheRealName>/index" and
     * "/data". For example, with no data directory set, "prices-sku-cache" is stored under
     * "./data/prices-sku-cache/index". The store is preloaded at startup and not purged, so its
     * contents survive restarts. Passivation is off, so entries are written to the store
     * (asynchronously, with 5 threads) as well as being kept in memory, which evicts beyond 5000
     * entries.
     */
    private org.infinispan.configuration.cache.Configuration createConfigurationPersistenceCache(String cacheRealName) {
        String dataDir = Configuration.cacheDataDirectory != null ? Configuration.cacheDataDirectory : "./data"
        return new ConfigurationBuilder().persistence()
            .passivation(false)
            .addStore(SoftIndexFileStoreConfigurationBuilder.class)
                .openFilesLimit(100)
                .indexLocation(dataDir + "/" + cacheRealName + "/index")
                .dataLocation(dataDir + "/" + cacheRealName + "/data")
                .preload(true)
                .shared(false)
                .fetchPersistentState(true)
                .ignoreModifications(false)
                .purgeOnStartup(false)
            .async().threadPoolSize(5).enabled(true).memory().evictionStrategy(EvictionStrategy.REMOVE).size(5000)
            .jmxStatistics().available(false)
            .build()
    }

    /**
     * Stops the cache manager when this instance is garbage-collected, logging any failure instead
     * of letting it skip super.finalize.
     */
    protected void finalize() throws Throwable {
        try{
            if(eCacheManager!=null){
                eCacheManager.stop()
            }
        }catch(Exception ex){
            if(log.isLoggable(Level.SEVERE)) {
                log.severe("Error:"+ex.message)
            }
        }
        super.finalize()
    }

    /**
     * Runs in separate stages, so a failure while stopping the threads does not prevent the cache
     * manager from stopping. The reading flags are cleared before the threads are interrupted, so
     * their loops can exit. The thread fields and loadedOk are reset afterwards, so a later start
     * begins from a clean state.
     */
    public static void stop(){
        try{
            log.info("-->stop")
            Configuration.continueReading = false
            Configuration.continueFtpThread = false
            Thread mapThread = Configuration.mapThread
            if(mapThread!=null){
                mapThread.interrupt()
            }
            Thread offlineThread = Configuration.offlineThread
            if(offlineThread!=null){
                offlineThread.interrupt()
            }
            Thread ftpThread = Configuration.ftpThread
            if(ftpThread!=null){
                ftpThread.interrupt()
            }
        }catch(Exception ex){
        }

        try {
            if(eCacheManager!=null){
                eCacheManager.stop()
            }
        }catch(Exception ex){}
        Configuration.mapThread = null
        Configuration.offlineThread = null
        Configuration.ftpThread = null
        Configuration.loadedOk = false

        try {
            CentralBackgroundProcess.instance.processorsList.each { processor ->
                processor?.finalize()
            }
        } catch (Exception e) {
            if(log.isLoggable(Level.SEVERE)) {
                log.severe(e.message)
            }
        }
        log.info("<--stop")
    }

    /**
     * Applies the amount, points and quantity limits that can trim a benefit to what remains of
     * each balance. Count limits are left to verifyBenefitTotalLimited and only mark the benefit.
     * Each limit status on the ticket is visited in turn, and calculateLimit consumes that
     * status's balance. With no balances on the ticket, the benefit is applied only if the ticket
     * has an identified customer.
     */
    public static void verifyBenefitPartialLimited(BenefitApply benefitAppliedElement, BenefitBase benefit, Ticket ticket){
        if(log.isLoggable(Level.INFO)) {
            log.info("->benefit:${benefit.benefitNumber} ticket:${ticket.store + ":" + ticket.terminal}")
        }

        String key = benefit.getBenefitNumber()
        Set<LimitStatus> limitStatuses = ticket.limitBalances.get(key)
        if (limitStatuses==null || limitStatuses.size()==0){
            String customerId = TicketHelper.getCustomer(ticket.keyTicket)?.id ?: "-"
            benefitAppliedElement.performApply = customerId != "-"
            if(log.isLoggable(Level.WARNING)) {
                log.warning("<--benefit ${benefit.benefitNumber} has limits but no partial limits found")
            }
            return
        }
        // Set before the loop; calculateLimit clears it when a balance is exhausted.
        benefitAppliedElement.performApply = true
        // Groovy's sort on a Set returns a List sorted by limitId, which is converted back to a
        // Set before iterating.
        limitStatuses = limitStatuses.sort{ it.limitId } as Set
        limitStatuses.each { LimitStatus lsm ->
            if (lsm.limitType in countTypeLimits) {
                benefit.setHasCountTypeLimit(true)
                log.info("<-benefit:${benefit.benefitNumber} ticket:${ticket.store + "_" + ticket.terminal}:es counttype se ignora")
                // A return inside the each closure only skips this limit status; the loop moves on
                // to the next one.
                return
            }
            // Works out what the limit is measured in. Money limits use the calculated coupon
            // amount, xprice for loyalty types (the array case matches by membership), the option
            // value, or the value with taxes when that is non-zero. Points limits use points, and
            // quantity limits use qty.
            double toApplyValue = benefitAppliedElement.value
            String limitType = lsm.limitType
            switch(limitType){
                case LIMITTYPE_CODE_AMOUNT_MONEY:
                    switch (benefit["benefitType"]){
                        case "CalculatedCouponBenefit":
                            toApplyValue = ((CalculatedCouponBenefit) benefit).calculateAmount([ benefitAppliedElement ])
                            break
                        case loyaltyAmountLimitedBenefits:
                            toApplyValue = benefitAppliedElement.getXprice()
                            break
                        case "RedeemWithOptionsBenefit":
                            RedeemWithOptionBenefitApply rwoa = benefitAppliedElement as RedeemWithOptionBenefitApply
                            toApplyValue = rwoa.value
                            break
                        default:
                            toApplyValue = benefitAppliedElement.valueWithTaxes != 0 ? benefitAppliedElement.valueWithTaxes : benefitAppliedElement.value
                    }
                    break
                case LIMITTYPE_CODE_NUMBER_APPLICATIONS:break
                case LIMITTYPE_CODE_LOYALTY_UNITS_AWARDED:
                    toApplyValue = benefitAppliedElement.points
                    break
                case LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED:
                    if (benefit["benefitType"] in ("RedeemWithOptionsBenefit")) {
                        RedeemWithOptionBenefitApply rwoa = benefitAppliedElement as RedeemWithOptionBenefitApply
                        toApplyValue = rwoa.qty
                    } else {
                        toApplyValue = benefitAppliedElement.qty
                    }
                    break
                case LIMITTYPE_CODE_NUMBER_COUPON_ISUSED: break
                case LIMITTYPE_CODE_AMOUNT_GIFTS_GIVEN: break
                case LIMITTYPE_CODE_AMOUNT_GENERAL_GIVEN: break
                case LIMITTYPE_CODE_AMOUNT_WALLET_GIVEN: break
                default:
                    benefit.setHasCountTypeLimit(true)
                    log.severe("Limit don't have a Limit Type")
                    return
            }

            // Returns the amount allowed, which may be smaller than toApplyValue when exact limits
            // are on, or -1 when the benefit is blocked.
            double val = calculateLimit(benefitAppliedElement, lsm, toApplyValue, benefit, ticket)

            if(val < 0){
                log.severe("<-benefit:${benefit.benefitNumber} ticket:${ticket.store + ":" + ticket.terminal}:sin saldo!")
                return
            }
            switch(limitType){
                case LIMITTYPE_CODE_AMOUNT_MONEY:
                    switch (benefit["benefitType"]){
                        case "CalculatedCouponBenefit":
                            CalculatedCouponBenefitApply ccba = benefitAppliedElement as CalculatedCouponBenefitApply
                            ccba.amountForCoupon = val
                            return val
                        case loyaltyAmountLimitedBenefits:
                            // Scales points in proportion to the trimmed xprice. Example: xprice
                            // 100, points 50, limit allows 40, which gives points floor(40*50/100)
                            // = 20 and xprice 40.
                            if (val != benefitAppliedElement.xprice && benefitAppliedElement.getXprice() > 0) {
                                double floor = Math.floor(val * benefitAppliedElement.getPoints() / benefitAppliedElement.getXprice())
                                benefitAppliedElement.setPoints(floor)
                                benefitAppliedElement.setXprice(val)
                                return val
                            }
                            break
                        case "RedeemWithOptionsBenefit":
                            RedeemWithOptionBenefitApply rwoa = benefitAppliedElement as RedeemWithOptionBenefitApply
                            return rwoa.value = val
                        default:
                            benefitAppliedElement.value = val
                            // value is always replaced by the allowed amount; valueWithTaxes is
                            // replaced only when it was in use, that is, non-zero.
                            if (benefitAppliedElement.valueWithTaxes != 0) {
                                benefitAppliedElement.valueWithTaxes = val
                                return val
                            }
                            break
                    }
                    break
                case LIMITTYPE_CODE_NUMBER_APPLICATIONS:break
                case LIMITTYPE_CODE_LOYALTY_UNITS_AWARDED:
                    benefitAppliedElement.points = val
                    return val
                case LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED:
                    // Recalculates the element only when the allowed quantity differs and qty is
                    // non-zero.
                    if(benefitAppliedElement.qty != val &&  benefitAppliedElement.qty != 0){
                        benefitAppliedElement.calculateValuesAfterLimits(val)
                    }
                    break
                case LIMITTYPE_CODE_NUMBER_COUPON_ISUSED: break
                case LIMITTYPE_CODE_AMOUNT_GIFTS_GIVEN: break
                case LIMITTYPE_CODE_AMOUNT_GENERAL_GIVEN: break
                case LIMITTYPE_CODE_AMOUNT_WALLET_GIVEN: break
                default:
                    benefit.setHasCountTypeLimit(true)
                    log.severe("Limit don't have a Limit Type")
                    break
            }
            return null
        }
        if(log.isLoggable(Level.INFO)) {
            log.info("<-benefit:${benefit.benefitNumber} ticket:${ticket.store + ":" + ticket.terminal}")
        }
    }

    /**
     * Checks only the count-type limits. Each application is measured as the benefit's qty, or 1
     * if qty is empty. After a balance is consumed, the allowed count is written back into
     * benefit.qty as a string such as "2.0", so the next count limit starts from the trimmed
     * quantity. Example: qty "3", current 8, max 10 with exact limits gives 2, so qty becomes
     * "2.0". Unlike the partial check, this never sets performApply to true.
     */
    public static void verifyBenefitTotalLimited(BenefitApply benefitAppliedElement, BenefitBase benefit, Ticket ticket){
        if(log.isLoggable(Level.INFO)) {
            log.info("->benefit:${benefit.benefitNumber} ticket:${ticket.store + ":" + ticket.terminal}")
        }

        String key = benefit.getBenefitNumber()
        Set<LimitStatus> limitStatuses = ticket.limitBalances.get(key)
        if (limitStatuses==null || limitStatuses.size()==0){
            String customerId = TicketHelper.getCustomer(ticket.keyTicket)?.id ?: "-"
            benefitAppliedElement.performApply = customerId != "-"
            if(log.isLoggable(Level.WARNING)) {
                log.warning("<--benefit ${benefit.benefitNumber} has limits but no total limits found")
            }
            return
        }
        limitStatuses = limitStatuses.sort{ it.limitId } as Set
        limitStatuses.each { LimitStatus lsm ->
            // only count type limits are checked here
            if (!(lsm.limitType in countTypeLimits)) {
                return
            }
            double toApplyValue = benefit.qty ? Double.parseDouble(benefit.qty) : 1

            double val = calculateLimit(benefitAppliedElement, lsm, toApplyValue, benefit, ticket)

            if(val < 0){
                // A negative result means calculateLimit already blocked the element, so qty is
                // left unchanged.
                return
            }
            if (benefitAppliedElement.qty != val && benefitAppliedElement.qty != 0){
                benefitAppliedElement.calculateValuesAfterLimits(val)
            }
            benefit.qty = "" + val
        }
    }

    /**
     * Consumes toApplyValue from the limit status and returns what may be applied, or -1 when the
     * benefit is blocked (performApply false and limitApplied true). With exact limits, an overrun
     * is cut to the remainder: current 80, max 100, apply 30 gives a remainder of 20, current
     * becomes 100 and 20 is returned. With current already at 100, the remainder is 0 and the
     * result is -1. Without exact limits, any overrun blocks the benefit and currentValue stays
     * unchanged.
     */
    public static double calculateLimit(BenefitApply benefitAppliedElement, LimitStatus lsm, double toApplyValue, BenefitBase benefit, Ticket ticket) {
        if(log.isLoggable(Level.INFO)) {
            log.info("ticket: [${ticket.store + ticket.terminal}] benefit:${benefit.getName()} current: ${lsm.currentValue}  toApply: ${toApplyValue}  max: ${lsm.maxValue}")
        }
        if(Configuration.useExactLimitValue){
            double newValue = lsm.currentValue + toApplyValue
            if( newValue > lsm.maxValue){
                double remainingValue = lsm.maxValue-lsm.currentValue
                if (remainingValue <= 0){
                    if(log.isLoggable(Level.WARNING)) {
                        log.warning("do not apply benefit:${benefit.getName()}, limit reached ")
                    }
                    benefitAppliedElement.setPerformApply(false)
                    benefit.setLimitApplied(true)
                    return -1
                } else {
                    lsm.setCurrentValue(lsm.maxValue)
                    if(log.isLoggable(Level.WARNING)) {
                        log.warning("benefit:${benefit.getName()} apply expected: ${toApplyValue}  but used: ${remainingValue} because limit applied ")
                    }
                    toApplyValue = remainingValue
                    benefit.setLimitApplied(true)
                }
            } else {
                lsm.setCurrentValue(newValue)
            }
        } else {
            double newValue = lsm.currentValue + toApplyValue
            if( newValue > lsm.maxValue){
                if(log.isLoggable(Level.WARNING)) {
                    log.warning("do not apply benefit: ${benefit.getName()}  current+toapply: ${newValue} >  limit max: ${lsm.maxValue}")
                }
                benefitAppliedElement.setPerformApply(false)
                benefit.setLimitApplied(true)
                return -1
            }
            lsm.setCurrentValue(newValue)
        }
        return toApplyValue
    }

    /**
     * Synchronized, so two requests cannot fetch the same customer's limits at the same time.
     * Without an identified customer it returns null at once. When the customer's key has no
     * cached statuses, the blacklist processor runs on this thread to load them, and the cache is
     * read again. The statuses are then merged onto the ticket, and the ticket's set for the
     * benefit is returned.
     */
    public synchronized static Set<LimitStatus> recoverCustomerLimits(Ticket ticket, BenefitBase benefit) {
        if(log.isLoggable(Level.SEVERE)) {
            log.severe("->${benefit.benefitNumber}:${ticket.keyTicket}")
        }
        String customerId = TicketHelper.getCustomer(ticket.keyTicket)?.id ?: "-"
        if (customerId == "-") {
            log.severe("<-- No customer found!")
            return null
        } else {
            String limitKey = CacheDataManager.getLimitKey(benefit.getBenefitNumber(), "-", customerId)
            HashMap limitStatuses = getLimitsStatus().get(limitKey)
            if (limitStatuses == null || limitStatuses.size() == 0) {
                if(log.isLoggable(Level.SEVERE)) {
                    log.severe("- Retrieving limits from console limitKey:${limitKey}")
                }
                ProcessorAsyncBlackList blackListProcessor = new ProcessorAsyncBlackList()
                blackListProcessor.setTicket(ticket)
                blackListProcessor.setOnlyCustomer(true)
                blackListProcessor.run()
                limitStatuses = getLimitsStatus().get(limitKey)
                if (!limitStatuses) {
                    if(log.isLoggable(Level.SEVERE)) {
                        log.severe("- No limits from console for limitKey:${limitKey}")
                    }
                    return null
                }
            }
            prepareBenefitLimits(limitKey, ticket, benefit)
            Set benefitLimits = ticket.getLimitBalances().get(benefit.getBenefitNumber())
            if(log.isLoggable(Level.SEVERE)) {
                log.severe("<-return: ${benefitLimits ? benefitLimits.size(): "-1"}")
            }
            return benefitLimits
        }
    }

    /**
     * Merges customer, store and global limits in that order. prepareBenefitLimits skips limitIds
     * already present, so for a shared limitId the customer-level status wins over the store-level
     * and global ones. The transaction points limit is stored only the first time for each benefit
     * on a ticket.
     */
    public static prepareInfoLimitsByBenefit(BenefitBase benefit, Ticket ticket){
        if(benefit.hasLimit){
            String customerId = TicketHelper.getCustomer(ticket.keyTicket)?.id ?: "-"
            prepareBenefitLimits(CacheDataManager.getLimitKey(benefit.getBenefitNumber(), "-", customerId), ticket, benefit )
            prepareBenefitLimits(CacheDataManager.getLimitKey(benefit.getBenefitNumber(), ticket.getStore(), "-"), ticket, benefit )
            prepareBenefitLimits(CacheDataManager.getLimitKey(benefit.getBenefitNumber(), "-", "-"), ticket, benefit )
        }
        if (benefit.getTrxPointsLimit() != 0 && !ticket.getTrxLimits().containsKey(benefit.getBenefitNumber())) {
            ticket.getTrxLimits().put(benefit.getBenefitNumber(), benefit.getTrxPointsLimit())
        }
    }

    // copies the cached limit statuses under the given key into the ticket's limit balances
    public static prepareBenefitLimits(String key, Ticket ticket, BenefitBase benefit) {
        // Statuses without a promotion name are labelled with the promotion that owns the benefit,
        // or with the benefit's own name as a fallback. Each clone records the cache key it came
        // from.
        String pName = getPromotionName(ticket, benefit) ?: benefit.getName()
        HashMap map = getLimitsStatus().get(key)
        Set lmstSet = ticket.limitBalances?.get(benefit.getBenefitNumber())
        // When the ticket already has a set for this benefit, that same set is extended in place;
        // otherwise a new list is started.
        Set<LimitStatus> limitStatusClone = lmstSet ?: []
        if (map != null) {
            map.each { Map.Entry<String, LimitStatus> entry ->
                LimitStatus limitStatus = entry.value.clone()
                if(limitStatus.getPromotionName() == null) {
                    limitStatus.setPromotionName(pName)
                }
                limitStatus.setCacheKey(key)
                boolean found = limitStatusClone.any { limitStatusItem ->
                    limitStatusItem.limitId == limitStatus.limitId
                }
                if(!found){
                    limitStatusClone.add(limitStatus)
                }
            }
        }
        // Nothing is written for an empty result, so a ticket never holds an empty limit set from
        // this method. The return value is the previous set from put, or null.
        if(limitStatusClone.size() > 0) {
            return ticket.limitBalances?.put(benefit.getBenefitNumber(), limitStatusClone)
        }
    }

    /**
     * Looks only in maps (versioned maps), not in activeMap, and returns the name of the first
     * promotion that contains a benefit with the same number. Returning true from the inner and
     * outer any calls stops both searches at the first match.
     */
    public static String getPromotionName(Ticket ticket, BenefitBase benefit) {
        String pName = null
        MapBase mapBase = getMaps()[ticket.keyMap]
        List promotions = mapBase?.getPromotions()
        if(promotions != null) {
            promotions.any { PromotionBase p ->
                List benefits = p.getBenefits()
                if(benefits != null) {
                    benefits.any { BenefitBase b ->
                        if(b.benefitNumber == benefit.benefitNumber){
                            pName = p.getName()
                            return true
                        }
                    }
                }
                if(pName != null){
                    return true
                }
            }
        }
        return pName
    }

    /**
     * An empty or null store or customer becomes the "-" wildcard. For example, ("B1", null, "C9")
     * gives "B1_-_C9".
     */
    public static String getLimitKey(String benefitNumber, String store, String customer) {
        return benefitNumber+"_"+(store ? store : "-")+"_"+(customer ? customer : "-")
    }

    /**
     * Same selection as the end of mapForTicket, but it never loads anything, so a versioned map
     * not yet cached gives null.
     */
    public static MapBase getTicketMap(Ticket ticket) {
        MapBase ticketMap = null
        if(ticket.mapVersion) {
            ticketMap = getMaps()[ticket.keyMap]
        } else {
            ticketMap = getActive(ticket.keyMap)
        }
        return ticketMap
    }

    /**
     * Reuses the user's token until its grantExpiration reaches zero. A spent token is removed
     * from both index maps before a new one is issued and stored in both. The response uses
     * OAuth-style keys with a bearer token type.
     */
    public static synchronized Map getAccessToken(String user) {
        AccessToken token = userAccessToken.get(user)
        if (token && token.grantExpiration <= 0) {
            accessTokenUser.remove(token.token)
            userAccessToken.remove(user)
            token = null
        }
        if (!token) {
            token = new AccessToken()
            userAccessToken.put(user, token)
            accessTokenUser.put(token.token, user)
        }
        LinkedHashMap response = [:]
        response["access_token"] = token.token
        response["token_type"] = "bearer"
        response["expires_in"] = token.grantExpiration

        return response
    }

    /**
     * An optional "Bearer" prefix is cut off (6 characters) and the rest trimmed. An unknown token
     * finds no user and so no token, giving false. A known token is valid only while its
     * grantExpiration is positive.
     */
    public static synchronized boolean validateAccessToken(String reqToken) {
        if (!reqToken) {
            return false
        }

        String strToken = reqToken
        if (reqToken.startsWith("Bearer")) {
            strToken = reqToken.substring(6)?.trim()
        }
        String user = accessTokenUser.get(strToken)
        AccessToken token = userAccessToken.get(user)

        if (token && token.grantExpiration > 0) {
            return true
        }
        return false
    }

}
