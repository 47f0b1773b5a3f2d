/*
 * Result of evaluating one promotion: the promotion, the benefit applies it produced and the
 * sub-tickets holding the elements that met its conditions.
 */
package engine.response

import catalog.Ticket

import engine.promotion.PromotionBase

class PromotionApply implements Serializable {
    PromotionBase promotionBase
    List<BenefitApply> benefitAppliedElements = []
    List<Ticket> conditionAppliedElements = []
}
