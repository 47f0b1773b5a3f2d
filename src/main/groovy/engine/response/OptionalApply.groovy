/*
 * One candidate outcome of an evaluation: the ticket it works on and the promotion applies
 * gathered so far. Evaluation functions save the applies before a step, collect the step's new
 * applies in stepPromotionApplies, and combine both afterwards. Two candidates that apply the
 * same benefits of the same promotions are equal, so duplicates can be removed.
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
     * Another candidate with a deep copy of the ticket and its own lists of the same applies, so
     * evaluating one does not change the other.
     */
    OptionalApply copy() {
        new OptionalApply(ticket: ticket.cloneTicket(), promotionApplies: new ArrayList(promotionApplies),
                stepPromotionApplies: new ArrayList(stepPromotionApplies),
                stackStepPromotionApplies: stackStepPromotionApplies.collect { new ArrayList(it) })
    }

    @Override
    boolean equals(Object other) {
        other instanceof OptionalApply && appliedValues() == ((OptionalApply) other).appliedValues()
    }

    @Override
    int hashCode() {
        appliedValues().hashCode()
    }

    private List appliedValues() {
        promotionApplies.collect { PromotionApply pa -> [pa.promotionBase, pa.benefitAppliedElements.collect { [it.benefit, it.seq, it.value, it.points] }] }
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
