/*
 * Issues a coupon whose amount is calculated from the items of the benefit set, as a percentage
 * of their price or a fixed amount per unit.
 */
package engine.benefit

import cache.Configuration

import engine.response.BenefitApply

import java.util.logging.Logger

class CalculatedCouponBenefit extends BenefitWithOptionalApplies {

    static final String CALCULATED_COUPON_BENEFIT = "CalculatedCouponBenefit"

    String couponId
    /** Percentage of the price, used when set */
    String percentage
    /** Fixed amount per unit, used when no percentage is set */
    String amount

    private static final transient Logger log = Logger.getLogger(CalculatedCouponBenefit.class.getName())

    CalculatedCouponBenefit() {
        this.benefitType = CALCULATED_COUPON_BENEFIT
        this.renames = [couponid: 'couponId']
    }

    /**
     * @return coupon amount for the given applies
     */
    double calculateAmount(List<BenefitApply> benefitAppliedElements) {
        double total = benefitAppliedElements.sum(0d) { BenefitApply ba ->
            if (percentage) {
                return ba.xprice * Double.parseDouble(percentage) / 100
            }
            return (amount ? Double.parseDouble(amount) : 0d) * ba.qty
        }
        if (Configuration.adjustCalculatedCoupon) {
            total = Configuration.roundDecimal(total)
        }
        return total
    }

    /**
     * @return quantity of coupons and their amount, under the given argument names
     */
    Map<String, String> calculateQuantityAndAmount(boolean isCombo, List<BenefitApply> benefitAppliedElements, String fldQty, String fldAmount) {
        double multiplier = qty ? Double.parseDouble(qty) : 1d
        double total = isCombo ? benefitAppliedElements.groupBy { BenefitApply it -> it.group }.size() * multiplier : multiplier
        Map<String, String> ret = [:]
        ret[fldQty] = Configuration.formatCountable(total)
        ret[fldAmount] = Configuration.format(calculateAmount(benefitAppliedElements))
        return ret
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        if (couponId != null) args['couponId'] = couponId
        args['amount'] = Configuration.format(calculateAmount(benefitAppliedElements))
        return args
    }
}
