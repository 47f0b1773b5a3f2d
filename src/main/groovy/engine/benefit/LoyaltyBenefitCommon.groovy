/*
 * Holds a shared check that throws away a loyalty benefit's applies when their points sum to zero.
 */
package engine.benefit

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Helpers shared by the loyalty benefits
 *
 */
class LoyaltyBenefitCommon {
	private static final transient Logger log = Logger.getLogger("engine.benefit.LoyaltyBenefitCommon")

	/**
	 * Discards the benefit applies when their points add up to zero
	 * @param applies the list of benefit applies
	 * @return the given list, or an empty list when no points were applied
	 */
	public static final List<BenefitApply> filterApplies(List<BenefitApply> applies){
		List<BenefitApply> result = applies
		// Null or empty lists count as zero, as do points that cancel out; either way an empty
		// list is returned.
		double total = applies ? applies.sum(0.0d) { BenefitApply ba -> ba.getPoints() } : 0
		if(total == 0 ) {
			log.warning("filterApplies:not applied, points=0")
			result = []
		}
		return result
	}
}
