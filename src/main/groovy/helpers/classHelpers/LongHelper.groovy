/*
 * Parses each comma-separated element with Long.parseLong into a HashSet, stores it once in
 * SetsStorage.longSets under the hash key, and returns code text reading that entry.
 */
package helpers.classHelpers

import data.SetsStorage

class LongHelper extends ClassHelper {
    @Override
    void addToSet(String list, String hashValue) {
        if (!(SetsStorage.longSets.containsKey(hashValue)) ){
            HashSet res = new HashSet<>()
            for (String elem in list.split(',')){
                res.add(Long.parseLong(elem))
            }
            SetsStorage.longSets[hashValue] = res
        }
    }

    @Override
    String getCollectionCode(String hashValue) {
        return "SetsStorage.longSets['${hashValue}']"
    }
}
