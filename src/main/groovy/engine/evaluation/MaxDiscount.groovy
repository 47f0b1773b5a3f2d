/*
 * Evaluates each child on its own copy of every candidate and keeps, per candidate, only the
 * outcome whose applies give the largest discount (the first child on a tie). When no child
 * applies, the candidate goes on unchanged. MinDiscount, MaxPoints and MinPoints change the
 * measure or the comparison.
 */
package engine.evaluation

import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import groovy.util.logging.Log
import maps.MapBase

@Log
public class MaxDiscount extends FunctionBase
{
    MaxDiscount(FunctionBase... children)
    {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }
            optionalApplies = optionalApplies.collect { OptionalApply oa ->
                List<OptionalApply> outcomes = children.collectMany { FunctionBase child -> child.evaluate([oa.copy()], map) }
                outcomes.findAll { it.stepPromotionApplies }.inject(null) { OptionalApply best, OptionalApply outcome ->
                    (best == null || isBetter(measure(outcome), measure(best))) ? outcome : best
                } ?: oa
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("${this.class.simpleName}.evaluate->${ex.message}")
            throw ex
        }
    }

    /** Sum of the values of the monetary benefits applied by this function */
    double measure(OptionalApply oa)
    {
        oa.stepPromotionApplies.sum(0d) { PromotionApply pa ->
            pa.benefitAppliedElements.sum(0d) { BenefitApply ba -> ba.benefit.isMonetary() ? ba.value : 0d }
        }
    }

    boolean isBetter(double value, double best)
    {
        value > best
    }
}
