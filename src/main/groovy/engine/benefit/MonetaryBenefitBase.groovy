/*
 * Supplies shared behaviour for monetary benefits: it marks them as monetary, adds a display name
 * for the proration method to the response arguments, and decides whether a benefit tied to a
 * customer balance can apply to a ticket.
 */
package engine.benefit

import cache.Configuration

import catalog.Customer
import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import helpers.TicketHelper

import java.util.logging.Level

import org.apache.commons.lang.StringUtils

/**
 * Base class for the monetary benefits
 *
 */
abstract class MonetaryBenefitBase extends BenefitBase {

	/**
	 * Proration methods missing from this map give a null prorationMethod in the response.
	 */
	static Map<String,String> prorationMethodsRenames= ["most-expensive-first":"MORE EXPENSIVE FIRST", "cheapest-first":"LESS EXPENSIVE FIRST", "proportional":"PROPORTIONAL"]

	@Override
	Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements){
		Map ret =  super.responseArgs(index, benefitAppliedElements)
		ret['prorationMethod'] = prorationMethodsRenames[this.getProrationMethod()]
		return ret
	}

	/**
	 * Sets the discount with taxes in the same proportion as the item's price with taxes.
	 */
	static void calculateValueWithTaxes(Item item, BenefitApply benefitAppliedElement) {
		if (item.xprice != 0 && item.priceWithTaxes) {
			benefitAppliedElement.valueWithTaxes = Configuration.roundDecimal(benefitAppliedElement.value * item.priceWithTaxes / item.xprice)
		} else {
			benefitAppliedElement.valueWithTaxes = benefitAppliedElement.value
		}
	}

	@Override
	boolean isMonetary() {
		return true
	}

	/**
	 * Checks whether the benefit requires a balance that the ticket's customer does not have
	 * @param ticket
	 * @return true when the required balance is missing
	 */
	@Override
	boolean isInvalidBalance( Ticket ticket){
		String balanceKey = this.getAdditionalAttributes()['balance']
		if(StringUtils.isBlank(balanceKey)) {
			return false
		}
		//If balances are ignored the balance is never invalid
		if(ticket.getIgnoreBalances()) {
			return false
		}
		// Only reached when a balance is required and not ignored; a ticket without a customer
		// fails the check, otherwise the customer must hold that balance key.
		Customer customer = TicketHelper.getCustomer(ticket.getKeyTicket())
		if(!customer) {
			if(log.isLoggable(Level.FINE)) {
				log.fine("benefit :" + getBenefitNumber() + " NOT apply because has balance: " + balanceKey +  " but Has no customer")
			}
			return true
		}
		return !customer.containsBalanceKey(balanceKey)
	}
}
