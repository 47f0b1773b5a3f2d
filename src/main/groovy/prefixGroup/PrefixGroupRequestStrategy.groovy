/*
 * Handles prefix group replies from central. The JSON content maps each company to its groups,
 * each with a name and [from, to] prefix ranges, for example
 * {"prefixGroupsByCompany":{"1":[{"name":"GOLD","ranges":[[450000,459999]]}]}}.
 * A group replaces the one of the same name in CacheDataManager.prefixGroups, and a group with no
 * ranges is removed. It returns no follow-up request.
 */
package prefixGroup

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
class PrefixGroupRequestStrategy implements RequestStrategy {

    static String STRATEGY_TYPE = 'PREFIX_GROUP'

    @Override
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
        log.fine("-->PrefixGroupRequestStrategy.doProcess")
        def json = JSON.parse(consoleRemoteResponse.content)
        (json['prefixGroupsByCompany'] as Map)?.each { String companyId, groups ->
            // A new map is put back, since a cached value changed in place is not written to the store.
            Map<String, Set<Integer[]>> companyGroups = new HashMap<String, Set<Integer[]>>(CacheDataManager.prefixGroups.get(companyId) ?: [:])
            groups.each { Map group ->
                Set<Integer[]> ranges = group['ranges']?.collect { r -> r.collect { it as Integer } as Integer[] } as Set
                if (ranges) companyGroups.put(group['name'] as String, ranges)
                else companyGroups.remove(group['name'] as String)
            }
            CacheDataManager.prefixGroups.put(companyId, companyGroups)
        }
        return null
    }
}
