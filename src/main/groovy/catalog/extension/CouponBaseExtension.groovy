/*
 * Stubs out every CatalogBase hook: numeric reads and rounding return 0, writes and value loading
 * do nothing, and the response and value maps come back new and empty on each call.
 */
package catalog.extension

import catalog.CatalogBase

class CouponBaseExtension extends CatalogBase {
    @Override double getNumericValue(int prop) { return 0 }
    @Override double getNumericValueRounded(int prop) { return 0 }
    @Override double applyNumericValueRound(int prop, double value) { return 0 }
    @Override void setNumericValue(int prop, double inc) { }

    @Override
    void loadValues(Map<String, String> args) {

    }

    @Override
    Map buildRespMap() {
        return [:]
    }

    Map<String, String> getValuesAsMap() {
        return new HashMap<String,String>()
    }

}
