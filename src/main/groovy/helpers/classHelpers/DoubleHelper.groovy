/*
 * Parses each comma-separated element as a Double into a HashSet, stores it once in
 * SetsStorage.doubleSets under the hash key, and returns code text that reads that entry.
 */
package helpers.classHelpers

import data.SetsStorage

class DoubleHelper extends ClassHelper {
    @Override
    void addToSet(String list, String hashValue) {
        if (!(SetsStorage.doubleSets.containsKey(hashValue))) {
            HashSet res = new HashSet<>()
            for (String elem in list.split(',')){
                res.add(Double.parseDouble(elem))
            }
            SetsStorage.doubleSets[hashValue] = res
        }
    }

    @Override
    String getCollectionCode(String hashValue) {
        return "SetsStorage.doubleSets['${hashValue}']"
    }
}
