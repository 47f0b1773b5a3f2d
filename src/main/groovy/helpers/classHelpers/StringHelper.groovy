/*
 * Keeps string elements unparsed in a HashSet stored once per hash key in SetsStorage.stringSets,
 * and returns code text reading that entry.
 */
package helpers.classHelpers

import data.SetsStorage

import helpers.StringCodeHelper

class StringHelper extends ClassHelper {
    @Override
    void addToSet(String list, String hashValue) {
        if ( !(SetsStorage.stringSets.containsKey(hashValue)) ){
            HashSet res = new HashSet<>()
            for (String elem in list.split(',')){
                res.add(elem)
            }
            SetsStorage.stringSets[hashValue] = res
        }
    }

    @Override
    String getCollectionCode(String hashValue) {
        return "SetsStorage.stringSets['${hashValue}']"
    }

    @Override
    String escapeValue(String value) {
        // Makes makeList emit each element in the form StringCodeHelper.stringForm produces rather
        // than as bare text.
        return StringCodeHelper.stringForm(value)
    }

    /**
     * Null and the empty string both count as empty.
     */
    static boolean isEmpty(String value) {
        value == '' || value == null
    }
}
