/*
 * Thrown when a set is requested for a boolean attribute, which has no stored set.
 */
package exceptions

class NoSetForBooleanException extends RuntimeException {
    NoSetForBooleanException() {
        super('Boolean attributes have no set')
    }
}
