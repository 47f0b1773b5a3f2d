/*
 * Boolean attributes have no stored set: both set hooks throw NoSetForBooleanException, so makeSet
 * always fails for them.
 */
package helpers.classHelpers

import exceptions.NoSetForBooleanException

class BooleanHelper extends ClassHelper {

    @Override
    void addToSet(String list, String hashValue) {
        throw new NoSetForBooleanException()
    }

    @Override
    String getCollectionCode(String hashValue) {
        throw new NoSetForBooleanException()
    }
}
