/*
 * One benefit applied to one ticket element (usually an item, keyed by seq). Holds the figures
 * the response and the transactions read: quantity, magnitude, xprice, value and points.
 */
package engine.response

import engine.benefit.BenefitBase

class BenefitApply implements Serializable {
    BenefitBase benefit
    String group
    Integer seq = 0
    Integer seqOriginal = 0
    Integer tenderseq
    double qty = 0
    double magnitude = 0
    double xprice = 0
    double value = 0
    double valueWithTaxes = 0
    double points = 0
    Double staggeredValue
    String minimumApplied = ""
    boolean dummy = false
    boolean balanceApplied = false
}
