/*
 * Builds partial-payment benefits for one payment, caching one PartialPaymentsGSBenefit per
 * PaymentPlanBenefit so repeated applies of the same plan accumulate their totals in a single
 * benefit object.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

import catalog.Payment

import engine.benefit.PaymentPlanBenefit
import engine.response.BenefitApply

class PartialPaymentBenefitsMapper {
    List<BenefitApply> plans
    Payment payment
    /**
     * setAttributes never clears this cache, so entries built for an earlier payment survive a
     * change of payment.
     */
    Map<PaymentPlanBenefit, PartialPaymentsGSBenefit> memo = [:]
    String customBenefitCode

    /**
     * Call this before createBenefit, since new benefits read payment and customBenefitCode; a
     * null code makes the benefit default to TenderDiscountBenefit.
     */
    void setAttributes(Payment payment, List<BenefitApply> plans, String customBenefitCode = null) {
        this.payment = payment
        this.plans = plans
        this.customBenefitCode = customBenefitCode
    }

    // One benefit per payment plan benefit, reused across calls
    PartialPaymentsGSBenefit createBenefit(String promotionCode, BenefitApply benefitApply) {
        PaymentPlanBenefit planBenefit = benefitApply.getBenefit() as PaymentPlanBenefit
        if (!memo.containsKey(planBenefit)) {
            memo[planBenefit] = new PartialPaymentsGSBenefit(promotionCode, planBenefit, payment, customBenefitCode)
        }
        memo[planBenefit]
    }
}
