/*
 * Applies a percentage discount on the price of each item of the benefit set. A staggered value
 * replaces the percentage when present. The discount with taxes is kept beside the net one.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

class PercentageDiscountBenefit extends MonetaryBenefitBase {

    double percentNum

    private static final transient Logger log = Logger.getLogger(PercentageDiscountBenefit.class.getName())

    PercentageDiscountBenefit() {
        this.benefitType = "PercentageDiscount"
        this.isProrrateable = true
    }

    /**
     * Keeps both the text and the parsed number; a non-numeric percentage throws here.
     */
    void setPercentage(String percentage) {
        this.value = percentage
        this.percentNum = Double.parseDouble(percentage)
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, Ticket ticket) {
        double percent = benefitAppliedElement.staggeredValue ?: percentNum
        // Cumulative rounding keeps the parts adding up to the rounded total.
        benefitAppliedElement.value = Configuration.roundDecimal((xpriceProrrateAcum + xpriceToUse) * percent / 100) - Configuration.roundDecimal(xpriceProrrateAcum * percent / 100)
        calculateValueWithTaxes(item, benefitAppliedElement)
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        updateTicketCustomerBalances(benefitAppliedElement, ticket)
    }

    @Override
    Map responseArgs(Integer counter, List<BenefitApply> benefitApplyList) {
        Map args = super.responseArgs(counter, benefitApplyList)
        args['discountPercentage'] = Configuration.format(percentNum)
        args['discountAmount'] = Configuration.format(benefitApplyList.sum(0d) { BenefitApply benefitApply -> Configuration.roundDecimal(benefitApply.value) })
        return args
    }
}
