/*
 * Copies the figures of one engine BenefitApply into a serializable record for a transaction. The
 * constructor overwrites every field, so the zero and empty-string defaults only hold before it
 * runs.
 */
package transactions.model

import engine.response.BenefitApply
import groovy.transform.CompileStatic

@CompileStatic
class TransactionBenefitApply implements Serializable {
    Integer seq = 0
    double value = 0
    double magnitude = 0
    double xprice = 0
    double qty = 0
    double points = 0
    double valueWithTaxes = 0
    String minimumApplied = ''
    Double stagger
    boolean balanceApplied

    TransactionBenefitApply(BenefitApply apply) {
        seq = apply.seq
        value = apply.value
        magnitude = apply.magnitude
        points = apply.points
        xprice = apply.xprice
        qty = apply.qty
        valueWithTaxes = apply.valueWithTaxes
        minimumApplied = apply.minimumApplied
        // The engine's staggeredValue is kept as a nullable Double under the name stagger, unlike
        // the primitive amounts.
        stagger = apply.staggeredValue
        balanceApplied = apply.balanceApplied
    }
}
