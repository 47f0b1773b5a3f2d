/*
 * Finds the prefix groups of a company whose ranges contain a payment prefix, reading
 * CacheDataManager.prefixGroups (company, then group name, then [from, to] ranges).
 */
package prefixGroup

import cache.CacheDataManager

import groovy.lang.Singleton

@Singleton
class PrefixGroupManager {

    String[] getListGroupsFromPrefix(String prefix, String companyId) {
        List<String> result = []
        Map<String, Set<Integer[]>> groups = CacheDataManager.prefixGroups.get(companyId)
        if (!groups || !prefix?.isInteger()) return result as String[]
        int value = prefix as Integer
        groups.each { String name, Set<Integer[]> ranges ->
            if (ranges?.any { Integer[] r -> r.length > 1 && value >= r[0] && value <= r[1] }) result.add(name)
        }
        return result as String[]
    }
}
