/*
 * Applies a fixed money discount, either per unit or spread across items. The static calculator is
 * shared: per quantity or magnitude it multiplies directly, otherwise it splits the amount in
 * proportion to item price. The split uses cumulative rounding so that the parts add up. A
 * staggered value replaces the fixed amount when present.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

class FixedDiscountBenefit extends MonetaryBenefitBase {

    double valueNum

    private static final transient Logger log = Logger.getLogger(FixedDiscountBenefit.class.getName())

    FixedDiscountBenefit() {
        this.benefitType = "FixedDiscount"
        this.isProrrateable = true
    }

    /**
     * Keeps both the text and the parsed number; a non-numeric amount throws here.
     */
    void setAmount(String amount) {
        this.value = amount
        this.valueNum = Double.parseDouble(amount)
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, Ticket ticket) {
        calculateProportionalAppliedValue(benefitAppliedElement, unit, benefitAppliedElement.staggeredValue ?: valueNum, item, xpriceToUse, xpriceSum, xpriceProrrateAcum, this, ticket)
    }

    static void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, String unit, double valueNum, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, BenefitBase benefitBase, Ticket ticket) {
        if (unit == 'qty') {
            benefitAppliedElement.value = valueNum * item.qty
        } else if (unit == 'magnitude') {
            benefitAppliedElement.value = valueNum * item.magnitude
        } else {
            // Rounds cumulative shares and takes their difference so rounding never drifts; for
            // example, 10 over prices 1 and 3 (sum 4) gives 2.5, then 10 − 2.5 = 7.5.
            benefitAppliedElement.value = Configuration.roundDecimal(valueNum * (xpriceProrrateAcum + xpriceToUse) / xpriceSum) - Configuration.roundDecimal(valueNum * xpriceProrrateAcum / xpriceSum)
        }
        calculateValueWithTaxes(item, benefitAppliedElement)
        // Limits are checked before balances are updated, so balances see the capped value.
        benefitBase.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        benefitBase.updateTicketCustomerBalances(benefitAppliedElement, ticket)
    }

    @Override
    double getTotalBenefit(Ticket ticket) {
        Double totalBenefit = getTotalBenefitStaggered(ticket)
        // A null or zero staggered total falls back to the fixed amount.
        return totalBenefit ?: valueNum
    }

    @Override
    Map responseArgs(Integer counter, List<BenefitApply> benefitApplyList) {
        Map args = super.responseArgs(counter, benefitApplyList)
        // Each value is rounded before summing, so the total matches what each line shows.
        args['discountAmount'] = Configuration.format(benefitApplyList.sum(0d) { BenefitApply benefitApply -> Configuration.roundDecimal(benefitApply.value) })
        if (unit != null)
            args.put('unit', this.unit)
        return args
    }


}
