/*
 * Pseudo promotion that debits the points used to pay part of the ticket. It is appended to the
 * chosen option after all steps ran, with one apply holding the negative points of the points
 * type.
 */
package engine.promotion

import catalog.Ticket

import engine.benefit.LoyaltyBenefit
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import maps.MapBase

class PromotionPaidInPoints extends PromotionBase {

    String pointsType
    double points

    PromotionPaidInPoints(String pointsType, double points) {
        this.pointsType = pointsType
        this.points = points
        this.name = "PaidInPoints_${pointsType}"
        this.nro = "0"
    }

    /**
     * Adds the debit of points to the chosen option.
     * @return the same list of options
     */
    List<OptionalApply> appendPromotionApplyForDebitPoints(List<OptionalApply> optionalApplies, MapBase map) {
        if (!optionalApplies || points == 0) return optionalApplies
        OptionalApply chosen = optionalApplies[optionalApplies.first().ticket.chosenOption.intValue()]
        PromotionApply pa = evaluate(chosen, map)
        chosen.promotionApplies.add(pa)
        return optionalApplies
    }

    @Override
    PromotionApply evaluate(OptionalApply options, MapBase requester) {
        LoyaltyBenefit benefit = new LoyaltyBenefit()
        benefit.type = pointsType
        benefit.value = (-points).toString()
        benefit.ignorePaidInPoints = true
        BenefitApply ba = new BenefitApply()
        ba.group = UUID.randomUUID().toString()
        ba.points = -points
        ba.benefit = benefit
        PromotionApply pa = new PromotionApply()
        pa.promotionBase = this
        pa.benefitAppliedElements.add(ba)
        return pa
    }

    @Override
    Suggestion getSuggestion(Ticket ticket) {
        return null
    }
}
