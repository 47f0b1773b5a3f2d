/*
 * A coupon benefit that reports its amount in the response arguments and, when totalizing,
 * recomputes any "qty" and "totalpoints" arguments already present from the non-dummy applied
 * elements. Arguments that are absent are never added.
 */
package engine.benefit

import cache.Configuration

import engine.response.BenefitApply
import engine.response.EvaluationResponse
import engine.response.PromotionApply

import java.util.logging.Logger

public class CouponBenefit extends BenefitWithOptionalApplies {
	String amount
	private static final transient Logger log = Logger.getLogger(CouponBenefit.class.name)
	
	{
		benefitType = "CouponBenefit"
		renames = [couponid:"couponId"]
	}
	
	@Override
	public Map responseArgs( Integer index, List<BenefitApply> benefitAppliedElements) {
		Map args = super.responseArgs(index, benefitAppliedElements)
		args["amount"] = this.amount
		return args
	}
	
	@Override
	public void totalizeBenefit(BenefitBase benefit, PromotionApply pa,
								List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
		
		final String fldTotalPoints = "totalpoints"
		final String fldQty = "qty"
		final String fldAmount = "amount"
		
		Boolean isCombo = EvaluationResponse.hasCombo(pa.promotionBase)
		
		List realBenefitAppliedElements = benefitAppliedElements.grep { BenefitApply ap -> !ap.isDummy() } //Needed here to remove dummy elements
		// With no real elements applied, args are left exactly as passed in.
		if (!realBenefitAppliedElements || realBenefitAppliedElements.size()<=0) {
			return
		}
		
		if (args.containsKey(fldQty)) {
			Double total = 0D
			Double multiplier = Double.parseDouble(getQty())
			
			Map map = realBenefitAppliedElements.groupBy { BenefitApply it -> it.group }
			if (map!=null) {
				// Per group, each staggered value is added as is; otherwise qty times multiplier
				// is added, except in combos where the first non-staggered element adds the
				// multiplier once and stops that group, e.g. quantities 2 and 3 with multiplier
				// 1.5 give 7.5, or 1.5 in a combo.
				map.each { String group, List<BenefitApply> appliedElements ->
					appliedElements.any { BenefitApply app ->
						if (app.staggeredValue)
							total += app.staggeredValue
						else {
							if (isCombo) {
								total += multiplier
								return true //Exit "any" loop
							}
							total += app.qty * multiplier
						}
						return false
					}
				}
			}
			args.put(fldQty, Configuration.formatCountable(total))
		}
		// Points are summed across all groups only for combo promotions.
		if (isCombo && args.containsKey(fldTotalPoints)) {
			double total = realBenefitAppliedElements.sum { BenefitApply app -> app.points }
			args.put(fldTotalPoints, Configuration.format(total))
		}
	}
}
