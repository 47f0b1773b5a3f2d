/*
 * Tries the children in every order on its own copy of each candidate, consuming items as Consume
 * does, so promotions that compete for the same items are combined in the way that gives the
 * largest total discount. When no order gives a discount, the candidate goes on unchanged.
 */
package engine.evaluation

import engine.evaluation.maxDiscountCombined.TopBenefit
import engine.response.OptionalApply
import groovy.util.logging.Log
import maps.MapBase

@Log
public class MaxDiscountCombined extends MaxDiscount
{
    MaxDiscountCombined(FunctionBase... children)
    {
        super(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }
            optionalApplies = optionalApplies.collect { OptionalApply oa ->
                TopBenefit top = new TopBenefit()
                OptionalApply best = oa
                children.eachPermutation { List<FunctionBase> order ->
                    new Consume(order as FunctionBase[]).evaluate([oa.copy()], map).each { OptionalApply outcome ->
                        top.actual = measure(outcome)
                        if (top.actual > top.max) {
                            top.max = top.actual
                            best = outcome
                        }
                    }
                }
                best
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("MaxDiscountCombined.evaluate->${ex.message}")
            throw ex
        }
    }
}
