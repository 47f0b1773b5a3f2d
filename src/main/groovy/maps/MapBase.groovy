/*
 * Evaluates a ticket against a promotion map and builds the response. evaluateBase checks
 * configuration, map version and date range, then runs every step over a growing list of
 * OptionalApply candidates. It then regroups items if needed, appends points-payment debits and
 * computes suggestions for promotions not already applied. evaluate turns that result into a
 * response string, while evaluateAsCollection returns the raw candidates with suggestions disabled
 * and participants forced. The suggestions field is instance state: commonEvaluation overwrites
 * it and evaluateBase copies it into the response. Condition bases are sorted lazily on the first
 * read.
 */
package maps

import cache.CacheDataManager
import cache.Configuration

import catalog.Payment
import catalog.Ticket

import engine.evaluation.Step
import engine.promotion.PromotionBase
import engine.promotion.PromotionConditionBase
import engine.promotion.PromotionPaidInPoints
import engine.promotion.Suggestion
import engine.response.BenefitApply
import engine.response.EvaluationResponse
import engine.response.OptionalApply
import engine.response.PromotionApply
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import enums.SuggestType

import helpers.ExceptionHelper
import helpers.TicketHelper

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

import prices.PriceListManager

/**
 * Contains basic methods inherited by all maps, system maps included
 */
public abstract class MapBase{

	/** Map version */
	int mapVersion

	/** List of suggestions and promotions references asociated to each suggestion */
	Map<PromotionBase, Suggestion> suggestions = [:]

	/** Promotions contained in this map. */
	List<PromotionBase> promotions = []

	/** Conditions that all map promotions share */
	private List<PromotionConditionBase> conditionBases = []

	/** Whether conditionBases has already been sorted by order. */
	boolean conditionBasesOrdered = false

	/** Date when map was loaded */
	Date loadedDate

	/** Indicates if any of this map promotions uses periodicity or limit of uses */
	boolean mapUseLimits = false

	/** Determines when suggestions are calculated */
	SuggestType suggestType

	/** A colletions of steps to go thought during evaluation */
	List<Step> steps = []

	/** Start of period (inclusive) that the map is valid. */
	Date startDate

	/** End of period (inclusive) that the map is valid. */
	Date endDate

	/** in case we want to request the price for missing articles, the
	 * number of days counted backwards or forward from ticket date.
	 */
	int returnDays

	private final static transient Logger log = Logger.getLogger("maps.MapBase")

	/**
	 * @param ticket
	 * @return ResponseCodes.OPERATION_OK when the ticket can be evaluated, otherwise the error code
	 */
	protected int canEvaluate(Ticket ticket){
		// Configuration is rejected only when both flags are false; either loaded-ok or
		// map-active-ready alone is enough to continue.
		if(!Configuration.isLoadedOk() && !Configuration.isMapActiveReady()) return ResponseCodes.CONFIGURATION_ERROR
		// A map version of 0 is treated as a map that cannot evaluate.
		if (mapVersion == 0) return ResponseCodes.NOT_VALID_ENGINE_ERROR
		// A date outside the map period is rejected only when the ticket carries no map version; a
		// ticket with a nonzero mapVersion passes whatever its date.
		if (!dateOk(ticket) && ticket.mapVersion==0){
			if(log.isLoggable(Level.INFO)){
				log.info("startDate[$startDate] < ticket.date[$ticket.date] < endDate[$endDate]")
			}
			return ResponseCodes.NOT_VALID_ENGINE_ERROR
		}
		return ResponseCodes.OPERATION_OK
	}

	/**
	 * Common code used by evaluate and evaluateAsCollection
	 * @param ticket
	 * @param disableSuggest
	 * @param forceParticipants
	 * @return List of OptionalApply
	 */
	protected List<OptionalApply> commonEvaluation(Ticket ticket, boolean disableSuggest, boolean forceParticipants){
		// The copy is taken before any step mutates the ticket, and that untouched copy is what
		// gets cached at the end under keyTicket.
		Ticket original = ticket.cloneTicket()
		ticket.forceParticipants = forceParticipants

		// Set map version on the ticket
		ticket.mapVersion = this.mapVersion
		// Initial evaluation
		OptionalApply apply = new OptionalApply()
		apply.setTicket(ticket)
		// Evaluation starts from a single candidate; each step receives the whole list, may return
		// more candidates, and is told whether it is the last step.
		def optionalApplies = [apply]

		// Apply each step which will possibly expand OptionalApply list
		steps.each{ step->
			optionalApplies = step.evaluate(optionalApplies, this, (step == steps.last()))
		}

		//Adding again unified
		if (!Configuration.isNegativeDiscount() && ticket.isUngrouped()) {
			ticket.items = TicketHelper.reGroupItems(ticket.items)
			ticket.ungrouped = false
		}

		//Append points payment as promotion
		optionalApplies = appendPaidInPoints(optionalApplies, this)

		//Adding sugestions to map
		if(this.suggestType != SuggestType.not && !disableSuggest){
			// This replaces the map-wide suggestions field, which evaluateBase reads right after
			// this method returns.
			suggestions = calculateSuggestions(ticket, optionalApplies)
		}
		// The flag is set again because steps may have changed it during evaluation.
		ticket.forceParticipants = forceParticipants
		CacheDataManager.saveTicket(ticket.keyTicket, original)
		return optionalApplies
	}

	/**
	 * @param ticket
	 * @return xml response of ticket evaluation
	 */
  String evaluate(final Ticket ticket){
		String strRsp = null
		EvaluationResponse rsp = evaluateBase(ticket, false, false)
		if(rsp.ack != ResponseCodes.OPERATION_OK){
			// Any non-OK ack produces an error string instead of a built response.
			return EvaluationResponse.error(rsp.ack, this.mapVersion, ticket)
		}
		if(ticket.isEvaluate()){
			strRsp = rsp.buildResponse()
		}else{
			//use the ticket of eval request
			Integer prevVersion = ticket.mapVersion
			ticket.mapVersion = this.mapVersion
			strRsp = rsp.buildResponse()
			ticket.mapVersion = prevVersion
		}
		return strRsp
	}

	/**
	 * @param ticket
	 * @param disableSuggest
	 * @param forceParticipants
	 * @return EvaluationResponse
	 */
	public EvaluationResponse evaluateBase(Ticket ticket, boolean disableSuggest,boolean forceParticipants) {
		try {
			int ack = canEvaluate(ticket)
			if (ack != ResponseCodes.OPERATION_OK) {
				return ResponseFactory.makeEvaluationResponse(ticket, [], ack)
			}
			EvaluationResponse evaluationResponse = null
			// Full evaluation runs only for evaluate tickets outside promotion cache mode.
			// Otherwise the response has no candidates and carries suggestions only in cache mode.
			if(ticket.isEvaluate() && !Configuration.isIsPromotionCacheMode()){
				// Sale prices are resolved before the steps run, so the steps see them.
				PriceListManager.getInstance().processSalePrices(ticket)
				List optionalApplies = commonEvaluation(ticket, disableSuggest, forceParticipants)
				evaluationResponse = ResponseFactory.makeEvaluationResponse(ticket, filterCollection(optionalApplies))
				evaluationResponse.setSuggestions(this.suggestions)
			}else{
				evaluationResponse = ResponseFactory.makeEvaluationResponse(ticket, [])
				if(Configuration.isIsPromotionCacheMode()){
					evaluationResponse.setSuggestions(getSuggestions(ticket))
				}
			}
			return evaluationResponse
		}catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)){
				log.severe("MapBase.evaluate->${ex.message} ${ExceptionHelper.stacktrace(ex)}")
			}
			// The exception is only logged here; callers still receive it.
			throw ex
		}
	}

	/**
	 * If a payment was expanded due to customer has conversion points
	 * we have to reduce the amount of poits used to pay it.
	 * @param optionalApplies
	 * @param map
	 * @return
	 */
	private List<OptionalApply> appendPaidInPoints(List<OptionalApply> optionalApplies, MapBase map){
		// The negation already covers both null and empty lists.
		if (!optionalApplies || optionalApplies.size()==0 ) return optionalApplies
		OptionalApply optionalApply =
			optionalApplies[optionalApplies.first().ticket.chosenOption.intValue()]
		Collection paymentList = getPaymentsPaidInPoint(optionalApply)
		for(Payment payment in paymentList){
			// A zero amount falls back to itemamount. An amount of 20 with an equivalent of 5
			// yields 100 points.
			double pointsEq = (payment.amount!=0?payment.amount:payment.itemamount)*payment._equivalentPaidPoints
			PromotionPaidInPoints paidInPoints = new PromotionPaidInPoints(payment.pointsType, pointsEq)
			// Each points payment appends its debit to the list returned by the previous one.
			optionalApplies = paidInPoints.appendPromotionApplyForDebitPoints(optionalApplies,map)
		}
		return optionalApplies
	}
	/**
	 * @param ticket
	 * @return the list of OptionalApply of the evaluation
	 */
	public List<OptionalApply> evaluateAsCollection(final Ticket ticket){
		try{
			// Setting evaluate forces the full evaluation path unless promotion cache mode is on.
			ticket.evaluate=true
			EvaluationResponse rsp = evaluateBase(ticket,true,true)
			return rsp.optionalApplies

		}catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)){
				log.severe("MapBase.evaluate->${ex.message} ${ExceptionHelper.stacktrace(ex)}")
			}
			throw ex
		}

	}

	/**
	 * @param ticket
	 * @return true when the ticket is inside the map's start/end date range.
	 */
	protected boolean dateOk(Ticket ticket){
		// Both ends are inclusive; Groovy compares the dates through compareTo.
		return (startDate <= ticket.date) && (ticket.date <= endDate)
	}

	/**
	 * Calculates the suggestions for the map promotions, leaving out the promotions that are already applied.
	 * @param ticket The original ticket from evaluation
	 * @param optionalApplies The list of optionals applies that contains apply element to check the promotions there are already applied
	 * @return The suggestions by promotion, without the applied promotions
	 */
	protected Map<PromotionBase, Suggestion> calculateSuggestions(Ticket ticket, List<OptionalApply> optionalApplies){
		Map res = getSuggestions(ticket)

		//we have to collect al promotions we applied
		Set namesOfAppliedPromotions = optionalApplies.collect{it.stepPromotionApplies}.flatten().collect{it.promotionBase.name}.toSet()

		// Entries are removed through the iterator itself, which keeps removal during iteration
		// legal.
		res.iterator().with{ Iterator<Map.Entry<PromotionBase, Suggestion>> iterator ->
			iterator.each{
				Map.Entry entry = it
				if(entry.key.name in namesOfAppliedPromotions){
					iterator.remove()
				}
			}
		}
		return res
	}

	private static List<OptionalApply> filterCollection(List<OptionalApply> optionalApplies){
		// If exactly one candidate has promotion applies, only that one is returned and the empty
		// candidates are dropped; in every other case empty candidates stay.
		List withApplies = optionalApplies.findAll{OptionalApply o -> o.promotionApplies}
		if(withApplies.size() == 1) return withApplies

		Integer tmpId = 1
		// Sequential ids let removeAll target the exact duplicate instance rather than every
		// candidate equal to it.
		optionalApplies.each{oa->oa.setTmpId(tmpId++)}
		// Candidates are ordered by number of promotion applies, largest first, so the richer
		// candidate is the one kept when two are equal.
		List optionalAppliesOrder = optionalApplies.toSorted{it.promotionApplies.size()}.reverse()
		List applied = []
		optionalAppliesOrder.each{oao->
			if(!applied.contains(oao)){
				applied.add(oao)
			}else{
				optionalApplies.removeAll{it.tmpId==oao.tmpId}
			}
		}
		return optionalApplies
	}

	/**
	 * Gets suggestion from map promotions
	 * @param ticket
	 * @return
	 */
	public Map<PromotionBase, Suggestion> getSuggestions(Ticket ticket){
		// Suggestions are skipped unless cache mode is on or the map suggests at all.
		if(!Configuration.isIsPromotionCacheMode() && suggestType == SuggestType.not) return [:]
		//single suggestions
		Ticket ticketForSuggest = null
		// A suggest sequence type narrows the suggestion to one element: a bare ticket with key,
		// map, date and only the element at suggestSeq in the named collection. An unrecognised
		// type leaves that ticket with no elements.
		if(ticket.suggestSeqType){
			ticketForSuggest = new Ticket()
			ticketForSuggest.keyMap = ticket.keyMap
			ticketForSuggest.keyTicket = ticket.keyTicket
			ticketForSuggest.date = ticket.date
			switch(ticket.suggestSeqType.toLowerCase()){
				case 'item':
					ticketForSuggest.items[ticket.suggestSeq] = ticket.items[ticket.suggestSeq]
					break
				case 'payment':
					ticketForSuggest.payments[ticket.suggestSeq] = ticket.payments[ticket.suggestSeq]
					break
				case 'coupon':
					ticketForSuggest.coupons[ticket.suggestSeq] = ticket.coupons[ticket.suggestSeq]
					break
				case 'customer':
					ticketForSuggest.customers[ticket.suggestSeq] = ticket.customers[ticket.suggestSeq]
					break
				case 'event':
					ticketForSuggest.events[ticket.suggestSeq] = ticket.events[ticket.suggestSeq]
					break
				case 'loyaltycard':
					ticketForSuggest.loyaltycards[ticket.suggestSeq] = ticket.loyaltycards[ticket.suggestSeq]
					break
			}
		}else{
			// Without a sequence type, suggestions are computed on a clone so the evaluated ticket
			// is not touched.
			ticketForSuggest = ticket.clone()
		}
		// The LinkedHashMap keeps suggestions in promotion order.
		LinkedHashMap res = [:]
		promotions.each{
			// Cache mode and the always type suggest every promotion; the conditional type skips
			// promotions whose own suggest value is 'not'. A null suggestion is not stored.
			if(Configuration.isIsPromotionCacheMode() || this.suggestType == SuggestType.always || (this.suggestType == SuggestType.conditional && it.suggest != 'not')){
				def suggestion = it.getSuggestion(ticketForSuggest)
				if(suggestion != null)
				res[it] = suggestion
			}
		}
		return res
	}

	/**
	 * @return A list of PromotionConditionBase sorted by order
	 */
	List<PromotionConditionBase> getConditionBases(){
		if(!conditionBasesOrdered){
			// The sort runs only once per map; the flag stops later reads from re-sorting.
			conditionBases = conditionBases.sort{it.order}
			conditionBasesOrdered = true
		}
		return conditionBases
	}

	/**
	 * @param optionalApply OptionalApply with the appropriate XML that contains PromotionApplies capable of spending points.
	 * @return A collection points payment with its points type and equivalent points payment for one monetary unit (1 unit =1,00)
	 */
	public Collection<Payment> getPaymentsPaidInPoint(OptionalApply optionalApply){
		// Only payments with a non-blank points type can be paid in points.
		Collection paymentList = optionalApply.ticket.payments?.values()?.grep{Payment p -> StringUtils.isNotBlank(p.pointsType)}
		if(paymentList.size()==0) return paymentList
		for(Payment payment in paymentList){
			// Resetting to zero makes a payment with no matching benefits fall out of the final
			// filter.
			payment._equivalentPaidPoints=0.0
			double pTotal=0,pPoints=0
			// The ratio is points per monetary unit across all matching loyalty benefits. For
			// example, xprice 10 and 30 with points 200 and 600 gives 800/40 = 20.
			for(PromotionApply promotionApply in optionalApply.stepPromotionApplies){
				List benefitApplies =
					promotionApply.benefitAppliedElements?.findAll{BenefitApply b->
						(
							!b.benefit.ignorePaidInPoints &&
							b.benefit.type==payment.pointsType &&
							b.benefit.benefitType in ['PercentLoyaltyBenefit','LoyaltyBenefit','FactorLoyaltyBenefit']
						)
					}
				if(!benefitApplies || benefitApplies.isEmpty()) continue
				pTotal+=benefitApplies.sum(0){BenefitApply ben->ben.xprice}
				pPoints+=benefitApplies.sum(0){BenefitApply ben->ben.points}
			}
			// A zero total would divide by zero, so that payment keeps its 0 and is filtered out.
			if(pTotal<=0) continue
			payment._equivalentPaidPoints=pPoints/pTotal
		}
		// Only payments with a positive equivalent are returned for debiting.
		return paymentList.grep{Payment paid -> !(paid._equivalentPaidPoints<=0)}
	}

	void setConditionBases(List<PromotionConditionBase> conditionBases){
		this.conditionBases = conditionBases
	}
}
