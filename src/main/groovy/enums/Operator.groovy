/*
 * Comparators usable in a simple set of a map. Each one renders the Groovy condition that tests
 * one attribute of one element against the set's value, for example item.code in [...].
 */
package enums

import exceptions.NoSetForBooleanException
import helpers.classHelpers.ClassHelper

enum Operator {
    Into(''), NotInto('!'),
    Equal('=='), NotEqual('!='),
    Greater('>'), GreaterEqual('>='),
    Less('<'), LessEqual('<=')

    /** Groovy operator, or the negation prefix for Into and NotInto. */
    final String symbol

    Operator(String symbol) {
        this.symbol = symbol
    }

    /**
     * Finds the operator by name, ignoring case.
     */
    static Operator of(String name) {
        Operator op = values().find { it.name().equalsIgnoreCase(name?.trim()) }
        if (op == null) throw new IllegalArgumentException("Operator not defined: ${name}")
        return op
    }

    /**
     * @param elementType element variable name, such as item
     * @param attribute attribute of the element
     * @param value value, or comma-separated values for Into and NotInto
     * @return Groovy condition text
     */
    String getSentence(String elementType, String attribute, String value) {
        ClassHelper helper = ClassHelper.of(elementType, attribute)
        String field = "${elementType}.${attribute}"
        if (this == Into || this == NotInto) {
            String collection
            try {
                collection = helper.makeSet(elementType, attribute, value)
            } catch (NoSetForBooleanException ex) {
                collection = helper.makeList(value)
            }
            // Collection attributes match when any of their values is in the set.
            if (helper.isCollectionType) {
                return "${symbol}(${field}?.any{ ${collection}.contains(it) })"
            }
            return "${symbol}(${collection}.contains(${field}))"
        }
        String single = helper.makeList(value)
        single = single.substring(1, single.length() - 1)
        if (helper.isCollectionType) {
            return "(${field}?.any{ it ${symbol} ${single} })"
        }
        return "(${field} ${symbol} ${single})"
    }
}
