/*
 * Builds the response as an in-memory EmbeddedResponse object tree instead of serialized output.
 * Each add method wraps the node it creates with ResponseElement.typeEmbedded, and later calls
 * cast that element back to the expected type, so the order must be option, then promo, then
 * benefit, then apply. Most list and name arguments are ignored, and the list hooks are no-ops.
 * buildResponse hands back the same root that every call has been filling.
 */
package engine.response

import catalog.Item

class ResponseEmbedded implements IResponse {
	/**
	 * Single root shared by every method; buildResponse returns this instance itself rather than a
	 * copy.
	 */
	EmbeddedResponse er = new EmbeddedResponse()

	@Override
	public void setAck(int ack) {
		er.ack = ack
	}

	@Override
	public void setHeader(Map header) {
		// only keys the header object actually defines are copied
		header?.each { k,v ->
			if (er.header.hasProperty(k)) {
				er.header[k]=v
			}
		}
	}
	@Override
	public ResponseElement addOptional() {
		EmbeddedResponse.EROption e = new EmbeddedResponse.EROption()
		er.options.add(e)
		return ResponseElement.typeEmbedded(e)
	}

	@Override
	public ResponseElement addOptionPromo(ResponseElement option, List optionList,Map args) {
		// args is coerced into an ERPromo, so its keys are expected to match that class's
		// properties, and option must wrap an EROption from addOptional.
		EmbeddedResponse.ERPromo e = args as EmbeddedResponse.ERPromo
		(option.embElement as EmbeddedResponse.EROption).promos.add(e)
		return ResponseElement.typeEmbedded(e)
	}

	@Override
	public List addOptionalPromo(ResponseElement optional, List optionalList, String promo) {
		// Nothing is recorded here; callers always get an empty list.
		return []
	}

	@Override
	public ResponseElement addPromoBenefit(ResponseElement promo, List benefitList, String name, Map args) {
		EmbeddedResponse.ERBenefit eb = new EmbeddedResponse.ERBenefit()
		// All args become benefit attributes; name and benefitList are not used, and promo must
		// wrap an ERPromo.
		eb.attributes.putAll(args)
		(promo.embElement as EmbeddedResponse.ERPromo).benefits.add(eb)
		return ResponseElement.typeEmbedded(eb)
	}

	@Override
	public ResponseElement addBenefitApply(ResponseElement benefit, List itemlist, String name, Map args) {
		// Same coercion as promos: args keys should match ERApply properties, and benefit must
		// wrap an ERBenefit.
		EmbeddedResponse.ERApply e = args as EmbeddedResponse.ERApply
		(benefit.embElement as EmbeddedResponse.ERBenefit).applies.add(e)
		return ResponseElement.typeEmbedded(e)
	}


	@Override
	public def buildResponse() {
		return er
	}

	@Override
	public ResponseElement getRoot() {
		ResponseElement.typeEmbedded(er)
	}

	@Override
	public ResponseElement createRspElement(ResponseElement parent, String name, Map args) {
		// Returns parent itself, so named sub-elements collapse onto their parent in this tree.
		parent
	}

	@Override
	public List createList(ResponseElement parent, String name) {
		return []
	}

	@Override
	public void addListToParent(ResponseElement parent, String name, List list) {
	}

	@Override
	public void addSuggestion(ResponseElement parent, List suggestionList, String name, Map args) {
		// Example: key "promo-seq" becomes "promoSeq" before the map is coerced to ERSuggestion.
		Map argsEb = [:]
		// "-seq" keys become camel-cased property names
		args.each { k,v ->
			String key = (k as String).replace('-seq', 'Seq')
			argsEb.put(key, v)
		}
		er.suggestions.add(argsEb as EmbeddedResponse.ERSuggestion)
	}

	@Override
	public void addLimitsBalances(ResponseElement parent, List limitBalancesList, String name, List<Map> listArgs) {
		// Each map is stored unchanged at the root, whatever parent was passed.
		listArgs.each { Map args ->
			er.limitBalances.add(args)
		}
	}


	@Override
	public void addConditionParticipants(ResponseElement parent, String type, Map args, List itemList) {
		EmbeddedResponse.ERConditionParticipants cp = new EmbeddedResponse.ERConditionParticipants()
		cp.type = type
		cp.attributes = args
		(parent.getEmbElement() as EmbeddedResponse.ERPromo).conditionParticipants.add(cp)
	}

	@Override
	public void addComboParticipants(ResponseElement parent, String name, Map args) {
		(parent.getEmbElement() as EmbeddedResponse.ERBenefit).comboParticipants.addAll(args)
	}

	@Override
	public ResponseElement createRspElement(ResponseElement parent, String name) {
		this.createRspElement(parent, name,[:])
	}

	@Override
	public ResponseElement addBenefitApply(ResponseElement benefit, List itemlist, String name) {
		this.addBenefitApply(benefit, itemlist, name, [:])
	}

	@Override
	public boolean checkRedeemOptionsAdded(ResponseElement benefit) {
		// Yields false when the list is null or empty.
		return ((benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions?.size() > 0)
	}

	@Override
	public List createRedeemOptionsList(ResponseElement benefit, ResponseElement redeemOptions, String name) {
		(benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions = []
		(benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions
	}

	@Override
	public void setLoyalty(ResponseLoyalty loyalty) {
		er.loyalty = loyalty
	}

	@Override
	public void addRedeemOption(ResponseElement options, List optionsList, ResponseElement benefit, String name, Map args) {
		EmbeddedResponse.ERRedeemOption option = new EmbeddedResponse.ERRedeemOption()
		// The whole args map is stored as the option's value.
		option.option = args
		(benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions << option
	}

	@Override
	public void createPricesResponse(List<Item> items, String name,Date lastUpdate) {
		// Each call replaces the previous price block; name is ignored.
		er.prices = new EmbeddedResponse.ERPriceInfo()
		er.prices.lastUpdate = lastUpdate
		er.prices.items = items
	}
}
