/*
 * Holds a loyalty card's fields with "-" or zero defaults and fills them from a string map in
 * loadValues, which checks date formats and then snapshots the loaded amount into originalAmount
 * through afterLoadValues. The numeric-property methods expose only the amount, chosen by the
 * AMOUNT index, for reading, rounding and overwriting, and throw for any other index. buildRespMap
 * flattens the card and inherited values into an ordered map, and createFromXmlConsoleResponse
 * builds cards from console XML, returning null on failure.
 */
package catalog.base

import catalog.Loyaltycard
import catalog.extension.LoyaltycardBaseExtension

import groovy.transform.AutoClone
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

@AutoClone
@Log
class LoyaltycardBase extends LoyaltycardBaseExtension implements Serializable, Cloneable {

	String type = "-"
	String id = "-"
	Double amount = 0

	String status = "-"
	Double chargeAmount = 0
	Double consumeAmount = 0
	String cvv = "-"
	String contract = "-"
	Double trxLimit = 0
	String reason = "-"
	String validFrom = "-"
	String validTo = "-"

	double originalAmount = 0

	/* Setters/Getters */
	void setType(String value) {
		this.type = value.toLowerCase()
	}

	void setId(String value) {
		this.id = value
		// The inherited externalId is kept equal to id whenever id is set here.
		this.externalId = this.id
	}

	@Override
	void loadValues(Map<String, String> args) {
		super.loadValues(args)

		String type = args["type"]
		if (type) {
			setType(type)
		}
		String id = args["id"]
		if (id) {
			setId(id)
		}
		String amount = args["amount"]
		// A non-numeric string is ignored and the previous amount stays, so "12.5" sets 12.5 but
		// "abc" leaves it unchanged.
		if (amount && amount.isNumber()) {
			this.amount = amount.toDouble()
		}
		String status = args["status"]
		if (status) {
			this.status = status
		}
		if (args["chargeAmount"] && args["chargeAmount"].toString().isNumber()) {
			this.chargeAmount = args["chargeAmount"].toString().toDouble()
		}
		if (args["consumeAmount"] && args["consumeAmount"].toString().isNumber()) {
			this.consumeAmount = args["consumeAmount"].toString().toDouble()
		}
		String cvv = args["cvv"]
		if (cvv) {
			this.cvv = cvv
		}
		String contract = args["contract"]
		if (contract) {
			setContract(contract)
		}
		// Unlike the other keys, reason is overwritten whenever the key exists, even with null or
		// an empty string.
		if (args.containsKey("reason")) {
			reason = args["reason"]
		}
		// Dates are parsed only to validate their format
		if (args.containsKey("validFrom")) {
			validFrom = args["validFrom"]
			// "-" means no date and skips the check; a bad date throws out of loadValues before
			// afterLoadValues runs.
			if (validFrom != "-") {
				if (validFrom.contains("-")) {
					Date.parse("yyyy-MM-dd", validFrom)
				} else {
					Date.parse("yyyyMMdd", validFrom)
				}
			}
		}
		if (args.containsKey("validTo")) {
			validTo = args["validTo"]
			if (validTo != "-") {
				if (validTo.contains("-")) {
					Date.parse("yyyy-MM-dd", validTo)
				} else {
					Date.parse("yyyyMMdd", validTo)
				}
			}
		}

		// Must come after every assignment so the snapshot sees the loaded amount.
		afterLoadValues()
	}

	@Override
	void afterLoadValues() {
		originalAmount = amount
	}

	/**
	 * Property index for the numeric-value methods; 0 is the only accepted value.
	 */
	final static int AMOUNT = 0

	@Override
	double getNumericValue(int prop) {
		double ret = 0
		switch (prop) {
			case AMOUNT:
				ret = amount
				break
			default:
				throw new Exception("Loyaltycard - propiedad no vÃ¡lida:$prop")
		}
		return ret
	}

	@Override
	double getNumericValueRounded(int prop) {
		double ret = 0
		switch (prop) {
			case AMOUNT:
				ret = cache.Configuration.roundDecimal(amount)
				break
			default:
				throw new Exception("Loyaltycard - propiedad no vÃ¡lida:$prop")
		}
		return ret
	}

	@Override
	double applyNumericValueRound(int prop, double value) {
		double ret = 0
		switch (prop) {
			case AMOUNT:
				// Rounds the given value, not the stored amount, and changes no state.
				ret = cache.Configuration.roundDecimal(value)
				break
			default:
				throw new Exception("Loyaltycard - propiedad no vÃ¡lida:$prop")
		}
		return ret
	}


	@Override
	void setNumericValue(int prop, double inc) {
		switch (prop) {
			case AMOUNT:
				// Replaces the amount rather than adding to it.
				amount = inc
				break
			default:
				throw new Exception("Loyaltycard - propiedad no vÃ¡lida:$prop")
		}
	}

	@Override
	Map buildRespMap() {
		def ret = null
		try {
			log.info("Loyaltycard.buildXml")

			LinkedHashMap attrs = [type      : type, id: id, amount: cache.Configuration.format(amount),
										 seq       : getSequence().toString(), contract: contract]
			// Inherited values are added last, so a shared key takes the inherited value.
			attrs.putAll(super.getValuesAsMap())

			ret = attrs
		} catch (Exception ex) {
			log.severe("Loyaltycard.buildXml: ${ex.getMessage()} ${helpers.ExceptionHelper.stacktrace(ex)}")
			ret = null
		}
		return ret
	}

	static ArrayList<Loyaltycard> createFromXmlConsoleResponse(String xml) {
		try {
			NodeChild parsedXml = new XmlSlurper().parseText(xml) as NodeChild
			ArrayList loyals = new ArrayList<>()
			// With no matching nodes the result is an empty list, not null.
			parsedXml["loyalty"]["loyaltycards"]["loyaltycard"].each { NodeChild aNode ->
				Loyaltycard loyal = new Loyaltycard()
				// A card without a type attribute makes setType throw, so the whole call returns
				// null instead of a partial list.
				loyal.setType(aNode.attributes()["type"])

				String trxLimitStr = aNode.attributes()["trxLimit"]?.toString()
				// A missing or empty trxLimit keeps the default 0.
				if (trxLimitStr) {
					double limit = Double.parseDouble(trxLimitStr)
					loyal.setTrxLimit(limit)
				}
				loyals.add(loyal)
			}
			return loyals
		} catch (Exception e) {
			log.severe("ERROR: Loyaltycard createFromXmlConsoleResponse ->" + e.getMessage() + "\n" + helpers.ExceptionHelper.stacktrace(e))
		}
		return null
	}

}
