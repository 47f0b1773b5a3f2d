/*
 * Base of benefits that do not change item prices. Each item of the benefit set yields one
 * apply whose value stays zero; the response carries the benefit's own attributes.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

abstract class BenefitWithOptionalApplies extends BenefitBase {

	private static final transient Logger log = Logger.getLogger(BenefitWithOptionalApplies.class.getName())

	@Override
	void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, Ticket ticket) {
		benefitAppliedElement.value = 0
		checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
	}

	@Override
	Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
		Map ret = super.responseArgs(index, benefitAppliedElements)
		if (qty != null) ret['qty'] = qty
		if (type != null) ret['type'] = type
		return ret
	}
}
