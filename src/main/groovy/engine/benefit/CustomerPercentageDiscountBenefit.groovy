/*
 * A deprecated percentage discount that behaves like its parent apart from one extra attribute
 * mapping.
 */
package engine.benefit

import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

@Deprecated
public class CustomerPercentageDiscountBenefit extends PercentageDiscountBenefit {
	private static final transient Logger log = Logger.getLogger(CustomerPercentageDiscountBenefit.class.name)
	
	CustomerPercentageDiscountBenefit() {
		// Maps the "balance" attribute to "balance1".
		additionalAttributes.put("balance", "balance1")
	}
	
	@Override
	public List<BenefitApply> process(Ticket ticket) {
		return super.process(ticket)
	}
}
