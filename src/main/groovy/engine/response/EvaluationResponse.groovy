/*
 * Turns the outcome of a promotion evaluation on a ticket into a response message in JSON, XML or
 * embedded-object form. The public builders pick an IResponse implementation, and
 * buildResponse(IResponse) fills it in a fixed order: header, optional promotions with their
 * benefits and participants, suggestions, prices, loyalty and, on request, limit balances. All of
 * this is read from the instance fields (ticket, optionalApplies, suggestions, loyalty, ack,
 * transactionId). The static error and offlineSuccess methods build header-only messages without
 * an instance and accept a null ticket. Any exception thrown while building is logged and turned
 * into an EVALUATION_ERROR response.
 */
package engine.response

import cache.CacheDataManager
import cache.Configuration

import catalog.CatalogBase
import catalog.Coupon
import catalog.Customer
import catalog.Event
import catalog.Item
import catalog.Loyaltycard
import catalog.Payment
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.CalculatedCouponBenefit
import engine.benefit.GiftBenefit
import engine.benefit.LimitStatus
import engine.benefit.RedeemOption
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase
import engine.promotion.Suggestion

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import helpers.ExceptionHelper
import helpers.XMLWriteHelper

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils
import org.w3c.dom.Document

import prices.PriceListManager

class EvaluationResponse {

    /**
     * Shared by every instance; each SEVERE log is guarded by isLoggable, so the stack-trace text
     * is only built when it will be written.
     */
    private static final transient Logger log = Logger.getLogger(EvaluationResponse.class.getCanonicalName())

    /**
     * Evaluated ticket: it supplies the header values, the cache key and the JSON/XML choice. The
     * instance builders dereference it inside their try blocks, so a null here ends in an error
     * response.
     */
    Ticket ticket
    /**
     * Each entry becomes one "optional" element when it holds promotion applies, and its ticket
     * also feeds the limit-balance section.
     */
    List<OptionalApply> optionalApplies = []
    /**
     * Ordered by promotion; an empty map skips the suggestions section entirely.
     */
    Map<PromotionBase, Suggestion> suggestions = [:]
    List<Item> prices = []
    ResponseLoyalty loyalty = new ResponseLoyalty()
    String rawResponse = ''
    /**
     * Copied both onto the response's ack and, as text, into the header's "ack" field.
     */
    int ack
    /**
     * Reported as the header's "transaction" field only when non-empty and not the literal "-".
     */
    String transactionId = null

    /**
     * On any failure, returns a bare EmbeddedResponse that holds only the EVALUATION_ERROR ack and
     * the ticket, instead of throwing.
     */
    EmbeddedResponse toEmbedded() {

        try {
            // The cast assumes that ResponseEmbedded.buildResponse() returns an EmbeddedResponse;
            // any other result throws and is caught below.
            return this.buildResponse(new ResponseEmbedded()).buildResponse() as EmbeddedResponse
        } catch (Exception e) {

            if (log.isLoggable(Level.SEVERE))
                log.severe("EvaluationResponse.toEmbedded():" + e.getMessage() + "\n" + ExceptionHelper.stacktrace(e))

            EmbeddedResponse embeddedResponse = new EmbeddedResponse()
            embeddedResponse.setAck(ResponseCodes.EVALUATION_ERROR)
            embeddedResponse.setTicket(ticket)
            return embeddedResponse
        }
    }

    /**
     * The ticket's isResponseJson flag chooses JSON over XML. On failure, the header-only error
     * string from error() is returned.
     */
    String buildResponse() {
        try {
            if (ticket.isResponseJson())
                return this.buildResponse(new ResponseJson()).buildResponse() as String
            else
                return this.buildResponse(new ResponseXml()).buildResponse() as String

        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE))
                log.severe("EvaluationResponse.ToString():" + e.getMessage() + "\n" + ExceptionHelper.stacktrace(e))

            // The error header reports mapversion "0" rather than the ticket's map version.
            return EvaluationResponse.error(ResponseCodes.EVALUATION_ERROR, 0, this.ticket)
        }
    }

    /**
     * Returns the same response object it was given, after filling its sections in this order.
     */
    IResponse buildResponse(IResponse response) {
        response.ack = ack
        response.setHeader(this.header)

        this.addOptions(response)

        // Groovy truth: a null or empty suggestions map adds no suggestions element.
        if (suggestions) this.addSuggestions(response)

		// Prices come from the cached ticket stored under the same key when one exists; otherwise
		// they come from the ticket in hand.
		Ticket cachedTicket = CacheDataManager.getTickets().get(this.ticket.getKeyTicket())
        Ticket originalTicket = cachedTicket ? cachedTicket : this.ticket
        this.createPricesResponse(originalTicket, response)

        response.setLoyalty(loyalty)

        // Limit balances are added only when the ticket asks for them.
        if (this.ticket.isInformLimitBalances()){
            addLimitsBalances(optionalApplies, response)
        }

        return response
    }

    /**
     * Also read as the "header" property. The LinkedHashMap keeps the six fixed keys first and
     * appends optional ones in the order tested below.
     */
    @CompileStatic
    Map<String, String> getHeader() {

        LinkedHashMap fields = ["engine"    : Configuration.getEngineVersion().toString(),
                                "store"     : ticket.getStore(),
                                "terminal"  : ticket.getTerminal(),
                                "mapversion": ticket.getMapVersion().toString(),
                                "ack"       : Integer.toString(ack),
                                "messageId" : ticket.getMessageid()]

        // A companyId of null, "" or "-" leaves the key out, so for example "-" gives a header
        // without companyId.
        if (ticket.getCompanyId() && ticket.getCompanyId() != "-") {
            fields.put("companyId", ticket.getCompanyId())
        }

        if (StringUtils.isNotBlank(ticket.getChannel())){
            fields.put("channel", ticket.getChannel())
        }

        if (transactionId && transactionId != "-") {
            fields.put("transaction", transactionId)
        }

        if (StringUtils.isNotBlank(ticket.getTenderGroupCode())){
            fields.put("tenderGroupCode", ticket.getTenderGroupCode())
        }

        return fields
    }

    /**
     * Each OptionalApply appends its entry to promosToReport. The list is attached once under the
     * root as "optional", and only when it is non-empty. OptionalApplies with no promotion applies
     * contribute nothing.
     */
    protected void addOptions(IResponse response) {
        List promosToReport = []
		
        optionalApplies.each { OptionalApply op ->
            if (!op.getPromotionApplies().isEmpty()){
                this.addOptionalApply(op, response, promosToReport)
            }
        }

        if (promosToReport.size() > 0)
            response.addListToParent(response.getRoot(), "optional", promosToReport)
    }

    // id, code and nro attributes of a promotion
    @CompileStatic
    protected Map<String, String> getPromoHeader(PromotionApply pa) {
        // Code and nro are left out when null or the text "null", so a promotion with code "null"
        // reports only its id.
        Map args = ["id": pa.getPromotionBase().getName()]
        if (!isNullStr(pa.getPromotionBase().getCode()))
            args.put("code", pa.getPromotionBase().getCode())

        if (!isNullStr(pa.getPromotionBase().getNro()))
            args.put("nro", pa.getPromotionBase().getNro())

        return args
    }

    /**
     * The order counter is shared by every promotion inside one optional and rises once per
     * emitted benefit element. If promotion A emits two benefit elements, they get 1 and 2, and
     * promotion B's first benefit element gets 3.
     */
    protected void addOptionalApply(OptionalApply op, IResponse response, List optionalList) {

        Integer order = 0
        ResponseElement optional = response.addOptional()
        List promoList = response.addOptionalPromo(optional, optionalList, "promo")

        op.getPromotionApplies().each { PromotionApply pa ->

            Map args = this.getPromoHeader(pa)
            ResponseElement promo = response.addOptionPromo(optional, promoList, args)
            // Combo promotions that report participants are split by group, so each benefit
            // element can list its own combo participants.
            Boolean shouldGroupByGroup = this.hasCombo(pa.promotionBase) && pa.promotionBase.isReportParticipants()
            List benefitList = response.createList(promo, "benefit")

            // Groovy's groupBy keeps first-seen order, so benefits appear in the order their first
            // apply was recorded.
            pa.getBenefitAppliedElements().groupBy { it.benefit }.each { BenefitBase benefit, List<BenefitApply> benefitAppliedElements ->
                if (shouldGroupByGroup || Configuration.isCompatibilityMode()) {
                    benefitAppliedElements.groupBy { it.group }.each { String group, List<BenefitApply> benefitAppliedToSend ->
                        order++
                        Map bArgs = benefit.responseArgs(order, benefitAppliedToSend)
                        this.addBenefit(pa, promo, benefitList, benefitAppliedToSend, bArgs, response)
                    }
                } else {
                    order++
                    Map bArgs = benefit.responseArgs(order, benefitAppliedElements)
                    // bArgs is passed to the benefit's totalizeBenefit before addBenefit reads it,
                    // so any totals it writes end up in the single element.
                    benefit.totalizeBenefit(benefit, pa, benefitAppliedElements, bArgs )
                    this.addBenefit(pa, promo, benefitList, benefitAppliedElements, bArgs, response)
                }
            }

            // Combo promotions report only the condition elements outside the combo; all other
            // promotions report every condition element.
            if (pa.getPromotionBase().isReportParticipants()) {
                hasCombo(pa.getPromotionBase()) ?
                        this.addConditionParticipantsNotInCombo(pa, promo, response) :
                        this.addConditionParticipants(pa, promo, response)
            }
        }
    }

    /**
     * Adds one "promo" entry per suggestion, with its id, descriptor and optional code. For each
     * element type present in the suggestion's ticket, it adds the map keys joined by commas;
     * items keyed 1 and 3 give item-seq "1,3".
     */
    void addSuggestions(IResponse response) {
        ResponseElement suggestionsElement = response.createRspElement(response.getRoot(), "suggestions")
        List promoList = response.createList(suggestionsElement, "promo")

        suggestions.each { Map.Entry<PromotionBase, Suggestion> suggestion ->
            Map args = ["id"        : suggestion.key.name,
                        "descriptor": suggestion.value.getDescriptorForSuggestion()]
            if (suggestion.key.code)
                args.put("code", suggestion.key.code)

            // This is the suggestion's own ticket, not the evaluated one, so the sequence lists
            // describe what the suggestion refers to.
            Ticket ticket = suggestion.value.ticket

            if (ticket.items)
                args.put("item-seq", ticket.items.keySet().collect { it.toString() }.join(","))

            if (ticket.coupons)
                args.put("coupon-seq", ticket.coupons.keySet().collect { it.toString() }.join(","))

            if (ticket.payments)
                args.put("payment-seq", ticket.payments.keySet().collect { it.toString() }.join(","))

            if (ticket.customers)
                args.put("customer-seq", ticket.customers.keySet().collect { it.toString() }.join(","))

            if (ticket.events)
                args.put("event-seq", ticket.events.keySet().collect { it.toString() }.join(","))

            if (ticket.loyaltycards)
                args.put("loyaltycard-seq", ticket.loyaltycards.keySet().collect { it.toString() }.join(","))

            response.addSuggestion(suggestionsElement, promoList, "promo", args)
        }
    }

    /**
     * Elements are bucketed by type name into lists held in condPartMap, and each element is
     * rendered from its original values stored under this ticket's key.
     */
    protected void addConditionParticipants(PromotionApply pa, ResponseElement promo, IResponse response) {
        ResponseElement conditionParticipants = response.createRspElement(promo, "conditionParticipants")

        LinkedHashMap condPartMap = [:]
        pa.getConditionAppliedElements().each { Ticket t ->
            t.getAllElements().each {
                // The type name is the lower-cased simple class name, for example Item becomes
                // "item" and Loyaltycard becomes "loyaltycard".
                String type = it.class.simpleName.toLowerCase()

                if (condPartMap.get(type) == null)
                    condPartMap.put(type, [])
                response.addConditionParticipants(conditionParticipants, type, ((CatalogBase) it).getOriginalValues(this.ticket.getKeyTicket()), (List) condPartMap.get(type))
            }

            //Move all to the end of response
            condPartMap.each { k, v ->
                String type = k as String

                // Only types that collected at least one entry are attached to
                // conditionParticipants.
                if ((condPartMap.get(type) as List).size() > 0) {
                    response.addListToParent(conditionParticipants, type, v as List)
                }
            }
        }
    }

    /**
     * Reached only when hasCombo is true, which implies a ModularPromotion. The promotion's
     * closure derives, from the evaluated ticket, a ticket holding the condition elements outside
     * the combo.
     */
    protected void addConditionParticipantsNotInCombo(PromotionApply pa, ResponseElement promo, IResponse response) {
        Ticket t = ((ModularPromotion) pa.getPromotionBase()).conditionElementsNotInComboClosure.call(this.ticket)
        // When nothing lies outside the combo, no conditionParticipants element is created.
        if (!t.getAllElements().isEmpty()) {
            ResponseElement conditionParticipants = response.createRspElement(promo, "conditionParticipants")
            List condPartList = []
            t.getAllElements().each {
                response.addConditionParticipants(conditionParticipants, it.class.simpleName.toLowerCase(), ((CatalogBase) it).getOriginalValues(this.ticket.getKeyTicket()), condPartList)
            }
            // Unlike addConditionParticipants, all types share one list, which is attached under
            // the promo element.
            if (condPartList.size() > 0)
                response.addListToParent(promo, "conditionParticipants", condPartList)
        }
    }

    /**
     * The instanceof test runs first, so non-modular promotions return false without hasCombo
     * being read.
     */
    @CompileStatic
    static boolean hasCombo(PromotionBase promotionBase) {
        return promotionBase instanceof ModularPromotion && promotionBase.hasCombo
    }

    /**
     * Adds one benefit element, then its combo participants when reported, then an "apply" element
     * with one item per non-dummy apply. Dummy applies may still count in args but produce no
     * item.
     */
    protected void addBenefit(PromotionApply pa, ResponseElement promo, List benefitList, List<BenefitApply> benefitAppliedElements, Map<String, String> args, IResponse response) {

        // Groovy truth: a null or empty nro is removed. args is the caller's bArgs map, changed in
        // place.
        if (!args.nro)
            args.remove("nro")

        ResponseElement benefit = response.addPromoBenefit(promo, benefitList, "benefit", args)

        if (pa.getPromotionBase().isReportParticipants() && hasCombo(pa.getPromotionBase())) {
            this.addComboParticipants(this.getComboParticipants(benefitAppliedElements, pa), benefit, response)
        }

        ResponseElement apply = response.createRspElement(benefit, "apply")
        List itemList = []

        benefitAppliedElements.grep { !it.dummy }.each { BenefitApply ap ->

            Map apArgs = [
                    "xprice"         : Configuration.format(ap.xprice),
                    "qty"            : Configuration.formatCountable(ap.qty),
                    "magnitude"      : Configuration.formatCountable(ap.magnitude),
                    "value"          : Configuration.format(ap.value),
                    "valueWithTaxes" : Configuration.format(ap.valueWithTaxes),
                    "seq"            : ap.seq.toString()
            ]

            // minimumApplied is added only when it is non-null and non-empty.
            if (ap.minimumApplied && ap.minimumApplied != "")
                apArgs["minimumApplied"] = ap.minimumApplied

            // Groovy truth drops both null and zero, so a stagger of 0 adds no "stagger"
            // attribute.
            if (ap.staggeredValue)
                apArgs["stagger"] = Configuration.format(ap.staggeredValue.doubleValue())

            // Runs once per apply, but addBenefitExtraTags checks the benefit element first, so
            // redeem options are written at most once per element.
            this.addBenefitExtraTags(ap, benefit, response)

            // allow custom tags for each benefit type
            ap.benefit.addAdditionalArgsToBenefitApply(ap, apArgs)

            response.addBenefitApply(apply, itemList, "item", apArgs)
        }

        if(itemList.size() > 0)
            response.addListToParent(apply, "item", itemList)
	}

    /**
     * For each ticket, entries are added in a fixed type order: customers, items, coupons, events,
     * payments, loyalty cards. Each map entry's value is cast to its catalog type and rendered
     * through buildRespMap.
     */
    protected static void addComboParticipants(List<Ticket> conditionAppliedElements, ResponseElement promo, IResponse response) {

        ResponseElement participants = response.createRspElement(promo, "comboParticipants")

        conditionAppliedElements.each { Ticket t ->
            t.getCustomers().each { response.addComboParticipants(participants, "customer", ((Customer) ((Map.Entry) it).value).buildRespMap())}
            t.getItems().each { response.addComboParticipants(participants, "item", ((Item) ((Map.Entry) it).value).buildRespMap()) }
            t.getCoupons().each { response.addComboParticipants(participants, "coupon", ((Coupon) ((Map.Entry) it).value).buildRespMap()) }
            t.getEvents().each { response.addComboParticipants(participants, "event", ((Event) ((Map.Entry) it).value).buildRespMap()) }
            t.getPayments().each { response.addComboParticipants(participants, "payment", ((Payment) ((Map.Entry) it).value).buildRespMap()) }
            t.getLoyaltycards().each { response.addComboParticipants(participants, "loyaltycard", ((Loyaltycard) ((Map.Entry) it).value).buildRespMap()) }
        }
    }

    /**
     * Acts only on redeem-with-option applies that have no selected option. It lists the benefit's
     * options whose isApply is true. When none qualify, or the options were already added to this
     * benefit element, nothing is written.
     */
    @PackageScope
    final void addBenefitExtraTags(BenefitApply ap, ResponseElement benefit, IResponse response) {
        if(ap instanceof RedeemWithOptionBenefitApply){
            if(StringUtils.isBlank(ap.redeemSelectedOption)){
                boolean redeemOptionsAlreadyAdded = response.checkRedeemOptionsAdded(benefit)

                if(!redeemOptionsAlreadyAdded){
                    RedeemWithOptionsBenefit rwob = ap.benefit
                    Collection rwopList = rwob.redeemOptions.values().grep { RedeemOption redeemOption ->
                        redeemOption.isApply()
                    }

                    if(rwopList.size() > 0){
                        ResponseElement redeemOptions = response.createRspElement(benefit, "redeemOptions")
                        List optionList = response.createRedeemOptionsList(benefit, redeemOptions, "option")

                        rwopList.each { RedeemOption ro ->
                            response.addRedeemOption(redeemOptions, optionList, benefit, "option", ro.toMap())
                        }
                    }
                }
            }
        }
    }

    /**
     * addBenefit calls this only for reported combos, which addOptionalApply always splits by
     * group. So every apply in the list shares one group, and the first apply's group stands for
     * all. An empty list returns every condition ticket.
     */
    private List<Ticket> getComboParticipants(List<BenefitApply> benefitAppliedElements, PromotionApply pa) {
        return benefitAppliedElements.isEmpty() ? pa.getConditionAppliedElements() : pa.conditionAppliedElements.findAll {
            it.benefitGroup == benefitAppliedElements[0].group
        }
    }

    /**
     * Builds a header-only message. With a null ticket, store, terminal and messageId become "0"
     * and the optional keys are skipped.
     */
    @CompileStatic
    static String error(int ack, int mapVersion, Ticket ticket, boolean isJson = false) {
        LinkedHashMap fields = ["engine"    : Configuration.getEngineVersion(),
                                "store"     : ticket ? ticket.getStore() : "0",
                                "terminal"  : ticket ? ticket.getTerminal() : "0",
                                "mapversion": mapVersion.toString(),
                                "ack"       : ack.toString(),
                                "messageId" : ticket ? ticket.getMessageid() : "0"]

        if (ticket) {
            if (ticket.getCompanyId() && ticket.getCompanyId() != "-") {
                fields.put("companyId", ticket.getCompanyId())
            }
            if (StringUtils.isNotBlank(ticket.getChannel())) {
                fields.put("channel", ticket.getChannel())
            }
            if (StringUtils.isNotBlank(ticket.getTenderGroupCode())) {
                fields.put("tenderGroupCode", ticket.getTenderGroupCode())
            }
        }

        // Safe navigation turns a null ticket into a false test, so the format then depends only
        // on isJson, and XML is the default.
        if (ticket?.isResponseJson() || isJson) {
            ResponseJson responseJson = new ResponseJson()
            responseJson.setHeader(fields)

            return responseJson.buildResponse()
        } else {
            // The XML form is a document with a single "message" element built from the header
            // fields.
            Document doc = XMLWriteHelper.createDocument()
            XMLWriteHelper.createElement(doc, doc, "message", fields)

            return XMLWriteHelper.docToString(doc)
        }
    }

    /**
     * Builds a header-only success message with ack "0" and offline "true". The transaction key is
     * always present, even when transactionId is null. Unlike error, there is no isJson override.
     */
    @CompileStatic
    static String offlineSuccess(Ticket ticket, String transactionId) {
        LinkedHashMap fields = ["engine"    : Configuration.getEngineVersion(),
                                "store"     : ticket ? ticket.getStore() : "0",
                                "terminal"  : ticket ? ticket.getTerminal() : "0",
                                "mapversion": ticket ? Integer.toString(ticket.getMapVersion()) : "0",
                                "ack"       : "0",
                                "offline"   : "true",
                                "messageId" : ticket ? ticket.getMessageid() : "0",
                                "transaction": transactionId]

        if (ticket) {
            if (ticket.getCompanyId() && ticket.getCompanyId() != "-") {
                fields.put("companyId", ticket.getCompanyId())
            }
            if (StringUtils.isNotBlank(ticket.getChannel())) {
                fields.put("channel", ticket.getChannel())
            }
            if (StringUtils.isNotBlank(ticket.getTenderGroupCode())) {
                fields.put("tenderGroupCode", ticket.getTenderGroupCode())
            }
        }

        if (ticket?.isResponseJson()) {
            ResponseJson responseJson = new ResponseJson()
            responseJson.setHeader(fields)

            return responseJson.buildResponse()
        } else {
            Document doc = XMLWriteHelper.createDocument()
            XMLWriteHelper.createElement(doc, doc, "message", fields)

            return XMLWriteHelper.docToString(doc)
        }
    }

    /**
     * Builds a message that holds only the header and prices. The prices are computed on
     * this.ticket directly, without the cache lookup that buildResponse does. Failures fall back
     * to the same error string.
     */
    String pricesResponse() {
        try {
            IResponse response = null
            if(ticket.isResponseJson()){
                response = new ResponseJson()
            } else {
                response = new ResponseXml()
            }

            response.setHeader(this.header)
            this.createPricesResponse(this.ticket, response)
            return response.buildResponse() as String

        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE))
                log.severe("EvaluationResponse.ToString():" + e.getMessage() + "\n" + ExceptionHelper.stacktrace(e))

            return EvaluationResponse.error(ResponseCodes.EVALUATION_ERROR, 0, this.ticket)
        }
    }

    /**
     * Rewrites qty, and totalpoints for combos, in args, but only for keys already present and
     * only when at least one non-dummy apply exists.
     */
    static void totalizeBenefit(BenefitBase benefit, PromotionApply pa, List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
        String fldTotalPoints = "totalpoints"
        String fldQty = "qty"
        String fldAmount = "amount"
        boolean isCombo = hasCombo(pa.promotionBase)
        List realBenefitAppliedElements = benefitAppliedElements.grep { !it.dummy }

        // When every apply is a dummy, the filtered list is empty and args stays unchanged.
        if (realBenefitAppliedElements && realBenefitAppliedElements.size() > 0) {
            if (args.containsKey(fldQty)) {

                if(benefit.getBenefitType() == CalculatedCouponBenefit.CALCULATED_COUPON_BENEFIT){
                    args.putAll((benefit as CalculatedCouponBenefit).calculateQuantityAndAmount(isCombo, realBenefitAppliedElements, fldQty, fldAmount))
                } else if (benefit.getBenefitType() == GiftBenefit.BENEFIT_TYPE) {
                    double total = GiftBenefit.totalizedQty(benefit.getQty(), realBenefitAppliedElements, isCombo)
                    args.put(fldQty, Configuration.formatCountable(total))
                } else {
                    double total = 0.0
                    // Double.parseDouble throws NumberFormatException when the benefit quantity
                    // text is not numeric.
                    Double multiplier = Double.parseDouble(benefit.getQty())
                    if (isCombo) {
                        total = realBenefitAppliedElements.groupBy { it.group }?.size() * multiplier
                    } else {
                        total = realBenefitAppliedElements.sum { BenefitApply app -> app.staggeredValue ? app.qty * app.staggeredValue : app.qty * multiplier } as Double
                    }
                    args.put(fldQty, Configuration.formatCountable(total))
                }
            }

            // Combo totals sum the points of the real applies; non-combo totalpoints values are
            // left as responseArgs set them.
            if (isCombo && args.containsKey(fldTotalPoints)) {
                double total = realBenefitAppliedElements.sum { BenefitApply app -> app.points } as double
                args.put(fldTotalPoints, Configuration.format(total))
            }
        }
    }

    /**
     * Check if string is null or "null"
     * @param str string value
     * @return true if string is null or "null", else false
     */
    @CompileStatic
    boolean isNullStr(String str) {

        if ((str == null) || ("null".equals(str))) return true
        return false
    }

    /**
     * A null argument falls back to this.ticket. The prices come from the PriceListManager
     * singleton.
     */
    @CompileStatic
    List<Item> getPrices(Ticket ticket = null) {
        Ticket tkt = ticket ? ticket : this.ticket
        return PriceListManager.getInstance().getTicketPrices(tkt)
    }

    @CompileStatic
    protected void createPricesResponse(Ticket origTicket, IResponse response) {
        //Two ways for calculate prices, 1) over the received ticket 2) over the ticket hold in cache
        List items = this.getPrices(origTicket)
        // Turns a null or empty result into an empty list, so the response always receives a
        // non-null list together with the price list's last update.
        items = items && items.size() != 0 ? items : []
        response.createPricesResponse(items, "prices", PriceListManager.getLastUpdate())
    }

    /**
     * Gathers every limit status of every optional apply's ticket into one list of maps, which
     * becomes a "limitBalances" section only when non-empty.
     */
    protected void addLimitsBalances(List<OptionalApply> opApplies, IResponse response){
        List limits = []
        opApplies.each {OptionalApply op ->
            if (op.ticket.getLimitBalances()) {

                op.ticket.getLimitBalances().each { String key, Set<LimitStatus> statuses ->
                    statuses.each { LimitStatus limitStatus ->
                        double balance = limitStatus.maxValue - limitStatus.currentValue
                        // The balance is clamped at zero: max 100 and current 130 give -30, which
                        // is reported as amount 0, while max stays 100.
                        Map args = ["id"             : limitStatus.limitId,
                                    "amount"         : Configuration.format(balance < 0 ? 0 : balance),
                                    "max"            : Configuration.format(limitStatus.maxValue.doubleValue()),
                                    "promotionName"  : limitStatus.promotionName]

                        limits.add(args)
                    }
                }
            }
        }

        if (limits.size() > 0) {
            ResponseElement limitBalances = response.createRspElement(response.getRoot(), "limitBalances")
            List limitList = response.createList(limitBalances, "limit")
            response.addLimitsBalances(limitBalances, limitList, "limit", limits)
        }
    }

}
