/*
 * Applies one promotion to every candidate option in three passes: each option first saves its
 * step results, then the promotion is evaluated against that option and the map, and finally the
 * step results are combined back. The saving and combining passes bracket the evaluation, so the
 * step list is prepared before anything is added.
 */
package engine.evaluation

import engine.promotion.PromotionBase
import engine.response.OptionalApply
import engine.response.PromotionApply
import maps.MapBase

import java.util.logging.Level
import java.util.logging.Logger

public class Simple extends FunctionBase {

    PromotionBase promotion
    private static final transient Logger log = Logger.getLogger('engine.evaluation.Simple')

    Simple(PromotionBase promotion){
        this.promotion = promotion
    }

    @Override
    public List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map) {
        try {
            // 0. Add Helpers
            optionalApplies.each { it.saveStepPromotionApplies() }

            // 1. Main logic
            optionalApplies.each { oa ->
                PromotionApply pa = promotion.evaluate(oa, map)
                // A result is kept only if its benefit element list is non-null and non-empty;
                // anything else is dropped.
                if (pa.benefitAppliedElements?.size()>0) {
                    oa.stepPromotionApplies.add( pa )
                }
            }
            // 2. Delete Helpers
            optionalApplies.each { it.combineStepPromotionApplies() }

            return optionalApplies
        } catch (Exception ex) {
            // The error is logged, then rethrown, so callers still see it.
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Simple.evaluate->${ex.message}")
            }
            throw ex
        }

    }
}
