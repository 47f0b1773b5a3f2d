/*
 * Computes the loyalty points a benefit grants on each item of a ticket, as a prorateable benefit
 * type. The numeric value cached by fixNaming feeds the per-item calculation, the points are
 * rounded as the configuration says, and process drops the whole result when its points total
 * zero.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * A benefit that applies points to the ticket
 *
 */
class LoyaltyBenefit extends BenefitBase {

	private static final transient Logger log = Logger.getLogger("engine.benefit.LoyaltyBenefit")

	LoyaltyBenefit(){
		this.setIsProrrateable(true)
		this.benefitType = "LoyaltyBenefit"
	}

	double valueNum

	@Override
	void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum,  double xpPartial, Ticket ticket){
		double calcPoints = 0
		// By Groovy truth a null or zero staggered value falls back to valueNum, which is only set
		// once fixNaming has run.
		Double valueToApply = benefitAppliedElement?.getStaggeredValue() ?: valueNum
		if(getUnit() in ["qty", "magnitude"]) {
			// For qty 3 and a value of 10 the item earns 30 points.
			double factor = getUnit() == "qty" ? item.getQty() : item.getMagnitude()
			calcPoints = valueToApply * factor
		}
		else {
			// Other units share the value by the item's weight, e.g. value 100, xpToUse 30 and
			// xpSum 120 give 25 points.
			calcPoints = (valueToApply * xpToUse / xpSum)
		}
		if(Configuration.isRoundPointsTotalOnly()){
			benefitAppliedElement.setPoints( Configuration.roundPointTotalCalc(calcPoints))
		} else {
			benefitAppliedElement.setPoints( Configuration.roundPoint(calcPoints))
		}
		checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
	}


	@Override
	Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements){
		Map args = super.responseArgs(index, benefitAppliedElements)
		args['unit'] = getUnit()
		args['value'] = Configuration.format(getValue().toDouble())
		args['type'] = getType()
		// Seeding the sum with 0.0 makes an empty list report zero points.
		args['totalpoints'] = Configuration.formatPoints(benefitAppliedElements.sum(0.0d) { BenefitApply ba -> ba.getPoints() } )
		return args
	}

	@Override
	void fixNaming() {
		super.fixNaming()
		valueNum = getValue().toDouble()
	}

	@Override
	void addAdditionalArgsToBenefitApply(BenefitApply benefitApply,  Map<String, String> args){
		if(Configuration.isRoundPointsTotalOnly()){
			args['points'] = Configuration.formatPointsTotalCalc(benefitApply.getPoints())
		} else {
			args['points'] = Configuration.formatPoints(benefitApply.getPoints())
		}
	}

	@Override
	List<BenefitApply> process(Ticket ticket) {
		List<BenefitApply> res = super.process(ticket)
		return LoyaltyBenefitCommon.filterApplies(res)
	}


}
