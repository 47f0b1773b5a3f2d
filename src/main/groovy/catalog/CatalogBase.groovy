/*
 * Common root of every catalog element (items, coupons, customers, payments, events, loyalty cards,
 * benefits and the ticket itself). It holds the element's sequence and external id, the numeric
 * hooks used when a ticket is split into sub-tickets, and a snapshot of the attributes each element
 * was loaded with, kept per ticket key so responses can echo the original values.
 */
package catalog

import groovy.transform.CompileStatic

abstract class CatalogBase implements Serializable, Cloneable {

    /**
     * Sequence of the element inside its ticket; the ticket maps are keyed by it.
     */
    Integer sequence = 0

    /**
     * External identifier, kept equal to the element id by the setId of each subclass.
     */
    String externalId = '-'

    /**
     * Attributes received for the element, by ticket key (see saveOriginalValues).
     */
    Map<String, Map<String, String>> originalValues = [:]

    // Numeric hooks: prop is one of the selector constants of the concrete class
    abstract double getNumericValue(int prop)

    abstract double getNumericValueRounded(int prop)

    abstract double applyNumericValueRound(int prop, double value)

    abstract void setNumericValue(int prop, double inc)

    /**
     * Loads the element from its attribute map; subclasses call super first.
     */
    void loadValues(Map<String, String> args) {
    }

    /**
     * Hook run once the values are loaded.
     */
    void afterLoadValues() {
    }

    abstract Map buildRespMap()

    /**
     * Values of the element as strings; subclasses add theirs on top.
     */
    Map<String, String> getValuesAsMap() {
        return new HashMap<String, String>()
    }

    /**
     * Resets the element; subclasses reset their own fields after calling super.
     */
    void clear() {
        this.originalValues.clear()
    }

    /**
     * Keeps a copy of the attributes the element was loaded with, under the given ticket key.
     * A null key is stored as an empty string.
     */
    void saveOriginalValues(String keyTicket, Map<String, String> attrs) {
        Map<String, String> values = this.originalValues.get(keyTicket ?: '')
        if (values == null) {
            values = new LinkedHashMap<String, String>()
            this.originalValues.put(keyTicket ?: '', values)
        }
        if (attrs) {
            values.putAll(attrs)
        }
    }

    /**
     * Attributes saved for the ticket key, or an empty map when nothing was saved.
     */
    Map<String, String> getOriginalValues(String keyTicket) {
        Map<String, String> values = this.originalValues.get(keyTicket ?: '')
        return values != null ? values : new LinkedHashMap<String, String>()
    }

    @Override
    @CompileStatic
    Object clone() throws CloneNotSupportedException {
        return super.clone()
    }
}
