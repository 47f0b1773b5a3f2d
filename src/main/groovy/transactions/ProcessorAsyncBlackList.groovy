/*
 * Refreshes the shared `limits` and `limitsStatus` caches in CacheDataManager from the reply to an
 * asynchronous "blackList" request. `run` passes the `ticket` field to the inherited `execute`, so
 * that field must already hold a ticket. `fillMessageMap` reassigns it from the entity it receives
 * and builds the request body. `processResult` then marks blacklisted keys as true in `limits` and
 * drops whitelisted keys. Each returned limit status is merged into `limitsStatus` and may also
 * add or clear a `limits` entry.
 */
package transactions

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.benefit.LimitStatus

import groovy.json.JsonOutput
import groovy.util.logging.Log

import helpers.ExceptionHelper

@Log
class ProcessorAsyncBlackList extends ProcessorAsync implements Runnable
{
    private Ticket ticket
    // When true, the request is keyed by the ticket's first customer with store '-'; otherwise by
    // the ticket's store with customer '-'.
    private boolean onlyCustomer = false

    @Override
    Map<String, Object> fillMessageMap(def entity)
    {
        log.info("ENTERING: ProcessorAsyncBlackList.fillMessageMap")
        this.ticket = entity as Ticket

        // A ticket mapVersion of 0 falls back to the active map's version for the ticket's keyMap.
        Integer mapVersion = (this.ticket?.mapVersion != 0)?
                this.ticket?.mapVersion : CacheDataManager.getActive(this.ticket.keyMap)?.mapVersion

        if (onlyCustomer)
            return [mapVersion: mapVersion,
                    store: '-',
                    customer: (this.ticket?.customers?.size() > 0)?(this.ticket.customers?.values() as List)*.id.first().toString():'-',
                    engineId:  Configuration.engineId]
        else
            return [mapVersion: mapVersion,
                    store: this.ticket.store,
                    customer: '-',
                    engineId:  Configuration.engineId]
    }

    @Override
    void processResult(def jsonBlackList)
    {
        log.info("ENTERING: ProcessorAsyncBlackList.processResult")
        List<String> blackListBenefitKeys = jsonBlackList["blackList"] as List
        Boolean doneBlk = false
        Boolean doneWht = false

        if (blackListBenefitKeys != null && blackListBenefitKeys.size() > 0)
        {
            log.info("blacklist: " + JsonOutput.prettyPrint(JsonOutput.toJson(blackListBenefitKeys)))
            // Each blacklisted key maps to true; keys already present are overwritten.
            CacheDataManager.limits.putAll(blackListBenefitKeys.collectEntries { [(it): true] })
            doneBlk = true
        }

        List<String> whiteListBenefitKeys = jsonBlackList["whiteList"] as List
        if (whiteListBenefitKeys != null && whiteListBenefitKeys.size() > 0)
        {
            log.info("whitelist: " + JsonOutput.prettyPrint(JsonOutput.toJson(whiteListBenefitKeys)))
            for( String benefitKey : whiteListBenefitKeys){
                if (CacheDataManager.limits.containsKey(benefitKey))
                    CacheDataManager.limits.remove(benefitKey)

                // keys with "___" also drop cached limit statuses whose key starts with the part before it
                if (benefitKey.contains("___"))
                {
                    // For example, "12___x" gives benefit "12", which matches `limitsStatus` keys
                    // such as "12_…" but not "120_…".
                    String bkey = benefitKey.split("___")[0]
                    // Matching keys are gathered first and removed afterwards, so `limitsStatus`
                    // is not modified while `each` iterates it.
                    ArrayList toRemove = new ArrayList<>()
                    CacheDataManager.limitsStatus.each { Map.Entry<String, HashMap<String, LimitStatus>> entry->
                        if ((entry.key).startsWith(bkey + "_")) toRemove.add(entry.key)
                    }
                    toRemove.each{ String key-> if (CacheDataManager.limitsStatus.containsKey(key)) CacheDataManager.limitsStatus.remove(key) }
                }
            }
            doneWht = true
        }

        // A failure here is logged and not rethrown, so the blacklist and whitelist changes above
        // stay applied.
        try {
            List<Map<String,String>> limitStatusList = jsonBlackList["limitStatus"]
            if (limitStatusList != null)
            {
                log.info("limitStatus size : " + limitStatusList.size())

                limitStatusList.each { Map<String, String> limitStatusValues ->
                    LimitStatus limitStatus = LimitStatus.createFromMap(limitStatusValues)
                    // The explicit-list flags stop a limit status from overriding a list returned
                    // in the same reply.
                    blackListFromLimitStatus(limitStatus, doneBlk, doneWht)
                    addLimitStatusToCache(LimitStatus.createFromMap(limitStatusValues))
                }
            }
        }
        catch (Exception e)
        {
            log.severe("ERROR: ProcessorAsyncBlackList.processResult, limitStatusCustomer ->${e.getMessage()}\n${ExceptionHelper.stacktrace(e)}")
        }
        try{ Thread.sleep(50) } catch(Exception ex){}
    }


    void run() { super.execute(ticket, "blackList") }



    // Keys the bucket with `getLimitKey`. An existing entry for the same limitId keeps its object
    // and takes the new maxValue and currentValue; otherwise the new status is inserted. The
    // bucket is put back so a newly created one is stored.
    static def addLimitStatusToCache( LimitStatus limitStatus )
    {
        String limitKey = CacheDataManager.getLimitKey(limitStatus.benefitId, limitStatus.storeId, limitStatus.customerId)
        HashMap<String, LimitStatus> limitsByBenefit = CacheDataManager.limitsStatus.get(limitKey) ?: new HashMap<String, LimitStatus>()

        if (limitsByBenefit.containsKey(limitStatus.limitId))
        {
            limitsByBenefit[limitStatus.limitId].maxValue = limitStatus.maxValue
            limitsByBenefit[limitStatus.limitId].currentValue = limitStatus.currentValue
        }
        else
        {
            limitsByBenefit.put(limitStatus.limitId, limitStatus)
        }
        CacheDataManager.limitsStatus.put(limitKey, limitsByBenefit)

        log.info("<--limitStatus (${CacheDataManager.limitsStatus?.size()}) updated[${limitKey}](${limitsByBenefit?.size()}):" +
                JsonOutput.prettyPrint(JsonOutput.toJson((Map) CacheDataManager.limitsStatus.get(limitKey))))
    }


    // Builds the key as benefitId_storeId_customerId. A reached limit (for example currentValue 5,
    // maxValue 5) adds it to `limits` unless a blacklist was applied. Otherwise it is removed,
    // unless a whitelist was applied.
    void blackListFromLimitStatus(LimitStatus limitStatus, boolean doneBlk, boolean doneWht)
    {

        if (limitStatus.currentValue >= limitStatus.maxValue)
        {
        	if (doneBlk) return
            String benefitKey  = "${limitStatus.benefitId}_${limitStatus.storeId}_${limitStatus.customerId}"
            CacheDataManager.limits.put(benefitKey, true)
        }
        else
        {
        	if (doneWht) return
        	String benefitKey  = "${limitStatus.benefitId}_${limitStatus.storeId}_${limitStatus.customerId}"
            if (CacheDataManager.limits.containsKey(benefitKey))
                CacheDataManager.limits.remove(benefitKey)
        }
    }
}
