/*
 * Runs a promotion whose condition matching, combo splitting and payment cap are supplied as
 * closures. evaluate rebuilds the ticket through the map's condition bases and checks exclusion
 * dates and assertCondition. It then runs every benefit either once per combo sub-ticket or once
 * on the whole ticket, and gathers the results into a PromotionApply. Benefit results are
 * discarded when totalPaymentReached fails, and monetary benefits flagged prorateBCP are respread
 * over the condition participants by price. getSuggestion builds a suggestion outside cache mode
 * after customer, stock and limit checks.
 */
package engine.promotion

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.LimitStatus
import engine.benefit.PercentageDiscountBenefit
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import enums.SuggestType

import groovy.transform.CompileStatic
import groovy.util.logging.Log

import helpers.ExceptionHelper

import maps.MapBase

import cyteNex.CyteNexManager

@CompileStatic
@Log
class ModularPromotion extends PromotionBase implements Serializable{
    boolean hasCombo = false
    boolean hasRedeemWithOptionsBenefit = false
    Closure<List<Ticket>> comboTicketsClosure
    Closure<Ticket> conditionElementsClosure
    Closure<Ticket> conditionElementsNotInComboClosure
    Closure<Boolean> hasBaseAmountOrQtyAsSimpleConditionClosure
    Closure<Double> totalPaymentAmountClosure
    Closure<Boolean> hasUnionBenefitAppliedElementClosure

    @Override
    PromotionApply evaluate(OptionalApply apply, MapBase map) {
        Ticket conditionParticipantsTicket = null
        Ticket updatedTicket = apply.ticket
        // Each updateTicket call starts from the previous condition base's result; with no
        // condition bases updatedTicket is apply.ticket itself.
        for(PromotionConditionBase promotionConditionBase: map.conditionBases){
            updatedTicket = promotionConditionBase.updateTicket(updatedTicket, this)
        }
        // Carries the caller's flags onto whatever ticket the condition bases returned, because
        // later steps read forceParticipants and mapVersion from updatedTicket.
        updatedTicket.forceParticipants = apply.ticket.forceParticipants
        updatedTicket.mapVersion = apply.ticket.mapVersion
        PromotionApply pa = new PromotionApply()
        pa.promotionBase = this
        try {
            // When the promotion falls in an exclusion date or the assert condition fails, pa is
            // returned with no applied elements rather than null.
            if(!CyteNexManager.instance.promotionNameInExclusionDate(updatedTicket, pa.promotionBase.name) && assertCondition.call(updatedTicket))
            {
                if(hasCombo) {
                    //Get all the combos
                    List<Ticket> combosTickets = comboTicketsClosure.call(updatedTicket, hasRedeemWithOptionsBenefit)
                    //Execute the benefit for each combo
                    combosTickets.each { Ticket subTicket ->
                        updateTicketLimits(updatedTicket, subTicket)
                        conditionParticipantsTicket = subTicket
                        pa.conditionAppliedElements.add(subTicket)
                        benefits.each {
                            List res = it.process(subTicket)
                            //check the total payment of the promotion
                            if(!totalPaymentReached(updatedTicket,res,it)){
                                res = []
                            }
                            // Only monetary benefits with prorateBCP are respread; res is first
                            // filtered by totalPaymentReached, which can also drop zero-priced
                            // items from it.
                            if(it.monetary && it.prorateBCP)
                            {
                                pa.benefitAppliedElements += processProrateBetweenConditionParticipants(conditionParticipantsTicket,(List<BenefitApply>) res,it)//Process proportional between Condition participants...
                            }
                            else
                            {
                                pa.benefitAppliedElements += (List<BenefitApply>) res
                            }
                        }
                        updateTicketLimits(subTicket, updatedTicket)
                    }
                }else{
                    // Participants are always computed because proration needs them, but they are
                    // only reported when reportParticipants or forceParticipants is set.
                    conditionParticipantsTicket = conditionElementsClosure.call(updatedTicket)
                    if(reportParticipants || updatedTicket.forceParticipants){
                        pa.conditionAppliedElements.add(conditionParticipantsTicket)
                    }
                    benefits.each {
                        List res = it.process(updatedTicket)
                        //check the total payment of the promotion
                        if(!totalPaymentReached(updatedTicket,res,it)){
                            res = []
                        }
                        if(it.monetary && it.prorateBCP)
                        {
                            pa.benefitAppliedElements += processProrateBetweenConditionParticipants(conditionParticipantsTicket,(List<BenefitApply>) res,it)//Process proportional between Condition participants...
                        }
                        else
                        {
                            pa.benefitAppliedElements += (List<BenefitApply>) res
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.severe("ModularPromotion.evaluate->${ex.message} \n"+ExceptionHelper.stacktrace(ex))
            // Any exception discards partial results and makes the whole evaluation return null.
            pa = null
        }
        return pa
    }

    @Override
    Suggestion getSuggestion(Ticket ticket) {
        Suggestion suggestion = new Suggestion()
        suggestion.descriptorForSuggestion = descriptor
        // The closure is called with a true flag and the suggestion itself.
        Ticket res = (conditionElementsClosure != null) ? conditionElementsClosure.call(ticket, true, suggestion) : null

        if (res != null && res.hasElements()) {
            boolean customerMatchSuggest = true
            // The customer check only runs when the promotion has a customer condition. It falls
            // back to the non-combo closure when the combo-aware result carries no customers.
            if (!Configuration.isPromotionCacheMode && hasCustomerCondition) {
                if (res?.customers?.size() > 0) {
                    customerMatchSuggest = true
                } else {
                    Ticket resCustom = (conditionElementsNotInComboClosure != null) ? conditionElementsNotInComboClosure.call(ticket, true) : null
                    customerMatchSuggest = resCustom?.customers?.size() > 0
                }
            }
            boolean isOutOfStock = false
            if (!Configuration.isPromotionCacheMode && !Configuration.isSimulationEngine && customerMatchSuggest &&
                    (suggest != null && suggest.equalsIgnoreCase(SuggestType.stock.toString()))) {

                // out of stock when no benefit has a non-empty set of stock items
                isOutOfStock = !this.benefits.any {
                    Collection benefitSet = it.getBenefitSet(CacheDataManager.stockItems)
                    return (!(benefitSet != null && benefitSet.isEmpty()))
                }
            }

            // In promotion cache mode this branch always returns null.
            if (!(Configuration.isPromotionCacheMode) &&
                    canShowSuggestion(this.benefits, ticket) && !isOutOfStock && customerMatchSuggest) {
                suggestion.ticket = res
            } else {
                return null
            }
            return suggestion
        }
        return null
    }

    /**
     * Returns true with no check when no payment cap is configured or the ticket forces total
     * payment. Otherwise it sums xprice minus discount over the results. Example: cap 100, results
     * (xprice 60, value 10) and (50, 5) give 95, so it passes; with a cap of 90 it fails.
     */
    boolean totalPaymentReached(  Ticket ticket, List<BenefitApply> res,BenefitBase benefit ){
        //check the total payment of the promotion calculate the benefit total payment
        Double payment = totalPaymentAmountClosure?.call(ticket)
        List resToRemove = []
            if(payment != null && !ticket.forceTotalPayment){
                double xprices = (double) res.sum(0.0D) {
                    Item item = (Item) ticket.items[it.seq]
                    // Without negative discounts, items already at or below zero add nothing to
                    // the sum and are marked for removal.
                    if(Configuration.isNegativeDiscount() || item.xprice > 0) {
                        return item.xprice - it.value
                    }else if(item.xprice <= 0){
                        resToRemove.add(it)
                    }
                    return 0
                }
                if(payment > 0 && payment >= xprices){
                    // The zero-priced entries are removed from the caller's list only when the cap
                    // is met.
                    if(!Configuration.isNegativeDiscount() && resToRemove.size() > 0){
                        res.removeAll(resToRemove)
                    }
                return true
            }
            return false
        }
        return true
    }

    private boolean canShowSuggestion(List<BenefitBase> benefits, Ticket ticket) {
        boolean benefitWithoutLimits = benefits.any { !it.hasLimit }
       // A benefit without a limit is enough to show the suggestion. When all are limited, it
       // needs at least one benefit that is not blacklisted for this ticket.
       return !benefitWithoutLimits ? benefits.any { !CacheDataManager.benefitIsOnBlackList(it.benefitNumber, ticket) } : benefitWithoutLimits
    }

    /**
     * Overwrites target entries key by key with the source's Set and Double values, keeping target
     * keys the source lacks. The target's limitBalances and trxLimits maps must be non-null
     * whenever the source's are.
     */
    def updateTicketLimits(Ticket ticketFrom, Ticket ticketTo){
        Map<String, Set<LimitStatus>> limitBalances = ticketFrom.limitBalances
        if(limitBalances != null) {
            limitBalances.each { String key, Set<LimitStatus> value ->
                ticketTo.limitBalances.put(key, value)
            }
        }
        Map<String, Double> trxLimits = ticketFrom.trxLimits
        if(trxLimits != null) {
            trxLimits.each { Map.Entry<String, Double> stringDoubleEntry ->
                ticketTo.trxLimits.put(stringDoubleEntry.key, stringDoubleEntry.value)
            }
        }
    }

    /**
     * Replaces per-item discounts with one uniform percentage of the participants' total xprice,
     * spread over the participants from cheapest unit price up.
     */
    List<BenefitApply> processProrateBetweenConditionParticipants(Ticket condElements, List<BenefitApply> ba, BenefitBase benefit)
    {
        List<BenefitApply> res = [] //Processed list of benefits to return
        try
        {
            List<Item> items = condElements.items.values().sort{it.unitprice}
            double xpSum = (double) items.sum { Item it -> it.xprice }//Get the sum of all xprices of the condition members...
            double totalDiscount = (ba.size() != 0) ? (double) ba.sum { BenefitApply it -> it.value } : 0
            // The percentage is 0 when there is no discount or the participants' xprice total is
            // not positive, which makes every prorated value 0.
            Double descPercent = (totalDiscount != 0 && xpSum > 0) ? ((totalDiscount * 100)/xpSum) : 0d
            PercentageDiscountBenefit pdb =  new PercentageDiscountBenefit()
            Double xpPartial = 0d
            items.each{
                // With original-price, each item's share and reported xprice use the original unit
                // price times quantity. The percentage itself still comes from current xprices.
                double xpToUse = (benefit.applicationPriceType == 'original-price') ? (it.unitXPriceOriginal * it.qty) : it.xprice
                Double baQty =  it.qty
                Double baMagnitude = it.magnitude
                Integer itSeq = it.sequence
                // Quantity and magnitude come from the first benefit result with the same
                // sequence, or from the item when none matches.
                ba.any{ BenefitApply baIt ->
                    if(baIt.seq == itSeq)
                    {
                        baQty = baIt.qty
                        baMagnitude = baIt.magnitude
                        return true
                    }
                }

                BenefitApply benefitAppliedElement = new BenefitApply()
                // An empty ba throws here; the catch then leads to ba being returned unchanged.
                benefitAppliedElement.group = ba[0].group
                benefitAppliedElement.seq = it.sequence
                benefitAppliedElement.seqOriginal = it.seqOriginal
                benefitAppliedElement.qty = baQty
                benefitAppliedElement.magnitude = baMagnitude
                benefitAppliedElement.xprice =  xpToUse
                // Each value is the difference of rounded running totals, so rounding never drifts
                // and the shares add up to the rounded whole. Example: xprices 30 and 70 with a
                // discount of 10 give 10%, so 3 - 0 = 3, then 10 - 3 = 7.
                benefitAppliedElement.value = Configuration.roundDecimal((xpPartial+xpToUse) * (descPercent.doubleValue() / 100)) -
                        Configuration.roundDecimal(xpPartial * (descPercent.doubleValue() / 100))
                pdb.calculateValueWithTaxes(it,benefitAppliedElement)
                benefitAppliedElement.benefit = benefit
                res << benefitAppliedElement
                xpPartial += xpToUse
            }
        }
        catch (Exception ex)
        {
            log.severe("${this.getClass().name}.processProportional:${ex.message}}")
        }
        // Falls back to the unprorated results when no prorated element was produced.
        return res.size() != 0 ? res : ba
    }
}
