/*
 * Holds the parsed element sets that the class helpers store once per hash key, so that generated
 * code can read them back by key.
 */
package data

import java.util.concurrent.ConcurrentHashMap

class SetsStorage {
    static Map<String, HashSet> intSets = new ConcurrentHashMap<>()
    static Map<String, HashSet> longSets = new ConcurrentHashMap<>()
    static Map<String, HashSet> doubleSets = new ConcurrentHashMap<>()
    static Map<String, HashSet> stringSets = new ConcurrentHashMap<>()
}
