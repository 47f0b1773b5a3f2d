/*
 * Changes how the amount still owed on a payment is worked out, based on whether the payment
 * carries an item amount or a plain amount.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

import catalog.Payment

class PartialPaymentsSSPromotion extends PartialPaymentsGSPromotion {
    // Returned when the payment has neither an item amount nor an amount
    private static final double INFINITE = 1E12

    PartialPaymentsSSPromotion(Map<String, String> args, String name, String nro) {
        super(args, name, nro)
    }

    @Override
    protected double remainingToBePaid(double pia, double paidForPayment, Payment payment, double percent) {
        if (payment.itemamount > 0) pia - paidForPayment
        else if (payment.amount > 0) (payment.amount - paidForPayment) / (1 - percent)
        else INFINITE
    }

    @Override
    protected double remainingToBePaidInv(double paidForItem, double originalPaymentItemAmount, double percent) {
        // Without an original item amount, the paid value is scaled by (1 - percent).
        originalPaymentItemAmount > 0 ? paidForItem : paidForItem * (1 - percent)
    }
}
