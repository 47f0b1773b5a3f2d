/*
 * One candidate outcome of an evaluation: the ticket it works on and the promotion applies
 * gathered so far. Evaluation functions save the applies before a step, collect the step's new
 * applies in stepPromotionApplies, and combine both afterwards.
 */
package engine.response

import catalog.Ticket

import engine.promotion.PromotionBase

class OptionalApply implements Serializable {
    Ticket ticket
    List<PromotionApply> promotionApplies = []
    List<PromotionApply> stepPromotionApplies = []
    /** saved promotion applies, one entry per nested save */
    List<List<PromotionApply>> stackStepPromotionApplies = []
    /** temporary id used to remove duplicate candidates */
    Integer tmpId

    /**
     * Pushes the current step applies and starts an empty step.
     */
    void saveStepPromotionApplies() {
        stackStepPromotionApplies.push(stepPromotionApplies)
        stepPromotionApplies = []
    }

    /**
     * Adds the step applies to the promotion applies and merges them with the saved ones.
     */
    void combineStepPromotionApplies() {
        promotionApplies.addAll(stepPromotionApplies.findAll { !promotionApplies.contains(it) })
        List<PromotionApply> saved = stackStepPromotionApplies ? stackStepPromotionApplies.pop() : []
        saved.addAll(stepPromotionApplies.findAll { !saved.contains(it) })
        stepPromotionApplies = saved
    }

    /**
     * Sequences of the items that received a benefit from any of the given promotions.
     */
    List<Integer> findSeqsForApplied(List<PromotionBase> promotions) {
        List<String> names = promotions.collect { it.name }
        (promotionApplies + stepPromotionApplies).findAll { PromotionApply pa ->
            pa.promotionBase?.name in names
        }.collect { PromotionApply pa ->
            pa.benefitAppliedElements.collect { it.seq }
        }.flatten().unique() as List<Integer>
    }
}
