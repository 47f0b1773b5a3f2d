/*
 * When a map calculates suggestions: never, always, or only for promotions whose suggest value is
 * not 'not'. A further value marks promotions suggested from stock.
 */
package enums

enum SuggestType {
    not, always, conditional, stock
}
