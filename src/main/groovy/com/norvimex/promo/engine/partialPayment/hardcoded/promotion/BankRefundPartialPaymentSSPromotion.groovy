/*
 * Combines the remaining-amount rules of PartialPaymentsSSPromotion with the bank-refund codes
 * defined on the GS variant, so both variants label their benefits the same way.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

class BankRefundPartialPaymentSSPromotion extends PartialPaymentsSSPromotion{
    BankRefundPartialPaymentSSPromotion(Map<String, String> args, String name, String nro) {
        super(args, name, nro)
    }

    @Override
    protected String customBenefitCode() { return BankRefundPartialPaymentGSPromotion.BANK_REFUND_BENEFIT }

    @Override
    protected String involvedBenefitType() { return BankRefundPartialPaymentGSPromotion.PAYMENT_BANK_REFUND_BENEFIT }

}
