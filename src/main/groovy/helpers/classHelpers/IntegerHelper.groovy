/*
 * Parses each comma-separated element with Integer.parseInt into a HashSet, stores it once in
 * SetsStorage.intSets under the hash key, and returns code text reading that entry.
 */
package helpers.classHelpers

import data.SetsStorage

class IntegerHelper extends ClassHelper {
    @Override
    void addToSet(String list, String hashValue) {
        if (!(SetsStorage.intSets.containsKey(hashValue))) {
            HashSet res = new HashSet<>()
            for (String elem in list.split(',')){
                res.add(Integer.parseInt(elem))
            }
            SetsStorage.intSets[hashValue] = res
        }
    }

    @Override
    String getCollectionCode(String hashValue) {
        return "SetsStorage.intSets['${hashValue}']"
    }
}
