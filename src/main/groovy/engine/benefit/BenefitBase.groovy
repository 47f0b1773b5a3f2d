/*
 * Base of every benefit of a promotion. It holds the attributes read from the map, finds the
 * items the benefit applies to through the benefit set closure bound by the generated promotion
 * code, and spreads the benefit over those items through calculateProportionalAppliedValue. The
 * response arguments shared by all benefits are built here and completed by the subclasses.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply
import engine.response.PromotionApply

import java.util.logging.Level
import java.util.logging.Logger

abstract class BenefitBase implements Serializable {

	private static final transient Logger logger = Logger.getLogger("engine.benefit.BenefitBase")

	protected static Logger getLog() { logger }

	/** Type name reported in the response, for example FixedDiscount */
	String benefitType
	String benefitNumber
	String name
	String type
	String value
	String unit
	String qty
	String account
	String applicationMethod
	String applicationPriceType
	String prorationMethod
	String displayMessage
	String printerMessage
	String TLOGMessage
	/** Points limit per transaction, 0 when unlimited */
	double trxPointsLimit = 0

	boolean isProrrateable = false
	/** Prorate between condition participants */
	boolean prorateBCP = false
	boolean hasLimit = false
	boolean hasCountTypeLimit = false
	boolean limitApplied = false
	boolean ignorePaidInPoints = false

	/** Extra attributes of the benefit node, such as balance */
	Map<String, String> additionalAttributes = [:]
	/** Lowercase parameter names and their camel-case property names */
	Map<String, String> renames = [:]
	/** Staggered values by quantity threshold */
	Map<Double, Double> staggered = [:]

	/** Returns the items of a ticket that get this benefit; bound by the generated promotion. */
	Closure<Collection<Item>> benefitSetClosure

	/**
	 * @param ticket
	 * @return the items of the ticket that get this benefit, or null when no set is bound
	 */
	Collection<Item> getBenefitSet(Ticket ticket) {
		if (benefitSetClosure == null) return ticket?.items?.values()
		return benefitSetClosure.call(ticket)
	}

	boolean isMonetary() {
		return false
	}

	boolean getMonetary() {
		return isMonetary()
	}

	/**
	 * Renames lowercase parameters to their property names. Called once all parameters are set.
	 */
	void fixNaming() {
		renames.each { String from, String to ->
			if (additionalAttributes.containsKey(from)) {
				additionalAttributes[to] = additionalAttributes.remove(from)
			}
		}
	}

	/**
	 * Sets a map parameter: known properties directly, others as additional attributes.
	 */
	void setParameter(String key, String val) {
		String prop = renames[key] ?: key
		MetaProperty property = this.hasProperty(prop)
		if (property && prop != 'additionalAttributes') {
			if (property.type in [Boolean, boolean]) {
				this.setProperty(prop, Boolean.valueOf(val))
			} else {
				this.setProperty(prop, val)
			}
		} else {
			additionalAttributes[prop] = val
		}
	}

	/**
	 * Applies the benefit to the ticket, one BenefitApply for each item of the benefit set.
	 * @param ticket
	 * @return the benefit applies, empty when nothing applies
	 */
	List<BenefitApply> process(Ticket ticket) {
		List<BenefitApply> res = []
		if (isInvalidBalance(ticket)) return res
		Collection<Item> items = getBenefitSet(ticket)
		if (!items) return res
		String group = UUID.randomUUID().toString()
		double xpriceSum = items.sum(0d) { Item it -> xpriceOf(it) }
		double xpriceAcum = 0d
		Double staggeredValue = getStaggeredValue(items)
		for (Item item in items) {
			double xpToUse = xpriceOf(item)
			BenefitApply ba = new BenefitApply()
			ba.group = group
			ba.seq = item.sequence
			ba.seqOriginal = item.seqOriginal
			ba.qty = item.qty
			ba.magnitude = item.magnitude
			ba.xprice = xpToUse
			ba.staggeredValue = staggeredValue
			ba.benefit = this
			if (xpriceSum != 0 || !isProrrateable) {
				calculateProportionalAppliedValue(ba, item, xpToUse, xpriceSum, xpriceAcum, ticket)
			}
			xpriceAcum += xpToUse
			res << ba
		}
		ticket.benefitGroup = group
		return res
	}

	/**
	 * Price of the item used to prorate the benefit.
	 */
	double xpriceOf(Item item) {
		return (applicationPriceType == 'original-price') ? (item.unitXPriceOriginal * item.qty) : item.xprice
	}

	/**
	 * Value of the staggered entry reached by the quantity of the items, or null when the benefit
	 * is not staggered.
	 */
	Double getStaggeredValue(Collection<Item> items) {
		if (!staggered) return null
		double qtySum = items.sum(0d) { Item it -> it.qty }
		Map.Entry<Double, Double> reached = staggered.findAll { it.key <= qtySum }.max { it.key }
		return reached?.value
	}

	/**
	 * Calculates the value of one benefit apply. Subclasses that prorate override it.
	 */
	void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpriceToUse, double xpriceSum, double xpriceProrrateAcum, Ticket ticket) {
	}

	/**
	 * Total value of the staggered benefit for the ticket, or null when not staggered.
	 */
	Double getTotalBenefitStaggered(Ticket ticket) {
		Collection<Item> items = getBenefitSet(ticket)
		return items ? getStaggeredValue(items) : null
	}

	double getTotalBenefit(Ticket ticket) {
		Double staggeredTotal = getTotalBenefitStaggered(ticket)
		return staggeredTotal ?: (value?.isDouble() ? value.toDouble() : 0d)
	}

	/**
	 * Caps the benefit apply by the partial limits of the benefit.
	 */
	void checkPartialAccumulatedLimits(BenefitApply benefitAppliedElement, Ticket ticket) {
		if (hasLimit) {
			CacheDataManager.verifyBenefitPartialLimited(benefitAppliedElement, this, ticket)
		}
	}

	/**
	 * Subtracts the applied value from the customer balance named by the balance attribute.
	 */
	void updateTicketCustomerBalances(BenefitApply benefitAppliedElement, Ticket ticket) {
		String balanceKey = additionalAttributes['balance']
		if (!balanceKey || ticket.getIgnoreBalances()) return
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("benefit ${benefitNumber} uses balance ${balanceKey}: ${benefitAppliedElement.value}")
		}
		Double balance = ticket.customer?.balances?.get(balanceKey)
		if (balance == null) return
		benefitAppliedElement.value = Math.min(benefitAppliedElement.value, balance)
		ticket.customer.balances.put(balanceKey, balance - benefitAppliedElement.value)
		benefitAppliedElement.balanceApplied = true
	}

	/**
	 * @return true when the benefit needs a balance the ticket lacks
	 */
	boolean isInvalidBalance(Ticket ticket) {
		return false
	}

	/**
	 * Arguments of the benefit node in the response.
	 */
	Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
		Map ret = [:]
		ret['benefitType'] = benefitType
		ret['id'] = index?.toString()
		ret['benefitNumber'] = benefitNumber
		if (account != null) ret['account'] = account
		if (applicationMethod != null) ret['applicationMethod'] = applicationMethod
		if (displayMessage != null) ret['displayMessage'] = displayMessage
		if (printerMessage != null) ret['printerMessage'] = printerMessage
		if (TLOGMessage != null) ret['TLOGMessage'] = TLOGMessage
		additionalAttributes.each { String k, String v -> if (!ret.containsKey(k)) ret[k] = v }
		return ret
	}

	/**
	 * Arguments added to each benefit apply of the response.
	 */
	void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
	}

	/**
	 * Data added to the transaction of the benefit.
	 */
	void addAdditionalData(List<BenefitApply> benefitAppliedElements, Map<String, String> additionalData) {
		additionalData.putAll(additionalAttributes)
	}

	/**
	 * Totalizes the response arguments of the benefit; by default nothing changes.
	 */
	void totalizeBenefit(BenefitBase benefit, PromotionApply pa, List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
	}

	@Override
	String toString() {
		return "${benefitType}[${benefitNumber}]"
	}
}
