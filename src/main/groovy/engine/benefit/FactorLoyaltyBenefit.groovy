/*
 * Turns a purchase into loyalty points by multiplying each item's price by a factor. Points are
 * computed per applied element, capped through the accumulated-limit check, and summed into
 * totalpoints for the response. The parent class drives process; its result is then passed through
 * the common loyalty filter. The rounding and formatting of points both follow the same "round
 * total only" setting.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

class FactorLoyaltyBenefit extends BenefitWithOptionalApplies {

    /**
     * Kept as text and parsed on each use, so a non-numeric factor fails when points are
     * calculated.
     */
    String factor

    private static final transient Logger log = Logger.getLogger(FactorLoyaltyBenefit.class.getName())

    FactorLoyaltyBenefit() {
        this.benefitType = "FactorLoyaltyBenefit"
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitApplyList) {
        Map ret = super.responseArgs(index, benefitApplyList)
        ret['factor'] = Configuration.format(factor)
        ret['type'] = this.type
        // sum starts at 0d, so an empty apply list reports zero points.
        ret['totalpoints'] = Configuration.formatPoints(Configuration.roundPoint(benefitApplyList.sum(0d) { BenefitApply benefitApply -> benefitApply.points }))
        return ret
    }

    @Override
    void addAdditionalData(List<BenefitApply> benefitAppliedElements, Map<String, String> additionalData) {
        super.addAdditionalData(benefitAppliedElements, additionalData)
        additionalData['factor'] = Configuration.format(factor)
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        return LoyaltyBenefitCommon.filterApplies(super.process(ticket))
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, Ticket ticket) {
        // Elvis falls back to the catalog factor when the staggered value is null or zero.
        double factorValue = benefitAppliedElement.staggeredValue ?: Double.parseDouble(factor)
        double priceForPoints = xpriceToUse
        // A price that differs from the original is replaced by the price with taxes; for example,
        // 10.0 with factor 2 gives 20 points before rounding.
        if (item.xpriceOriginal != item.priceWithTaxes)
            priceForPoints = item.priceWithTaxes
        double calcPoints = priceForPoints * factorValue
        if (Configuration.isRoundPointsTotalOnly()) {
            benefitAppliedElement.points = Configuration.roundPointTotalCalc(calcPoints)
        } else {
            benefitAppliedElement.points = Configuration.roundPoint(calcPoints)
        }
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitAppliedElement, Map<String, String> args) {
        // Must match the rounding chosen in calculateProportionalAppliedValue so that stored
        // points and shown points agree.
        if (Configuration.isRoundPointsTotalOnly()) {
            args['points'] = Configuration.formatPointsTotalCalc(benefitAppliedElement.points)
        }else {
            args['points'] = Configuration.formatPoints(benefitAppliedElement.points)
        }
    }


}
