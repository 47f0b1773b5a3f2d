/*
 * Differs from PartialPaymentsGSPromotion only by its codes: benefits it builds are labelled
 * BankRefundBenefit, and PaymentBankRefundBenefit is reported as its involved benefit type.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

class BankRefundPartialPaymentGSPromotion extends PartialPaymentsGSPromotion{

    public static final String PAYMENT_BANK_REFUND_BENEFIT = "PaymentBankRefundBenefit"
    public static final String BANK_REFUND_BENEFIT = "BankRefundBenefit"

    BankRefundPartialPaymentGSPromotion(Map<String, String> args, String name, String nro) {
        super(args, name, nro)
    }

    @Override
    protected String customBenefitCode() { return BANK_REFUND_BENEFIT }

    @Override
    protected String involvedBenefitType() { return PAYMENT_BANK_REFUND_BENEFIT }

}
