/*
 * BenefitApply of a calculated coupon; keeps the amount the coupon is issued for, which limits
 * may reduce.
 */
package engine.response

class CalculatedCouponBenefitApply extends BenefitApply {
    double amountForCoupon = 0
}
