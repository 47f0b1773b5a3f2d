/*
 * Tries each child in turn, passing each child's output to the next. It stops at the first child
 * after which any apply has step promotion applies, then combines each apply's saved step applies
 * with its new ones.
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.util.logging.Log
import maps.MapBase

/**
 * Evaluates the children in order until one of them yields step promotion applies,
 * then combines the applications.
 */
@Log
public class Exclude extends FunctionBase
{
    Exclude(FunctionBase... children)
    {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }

            for (FunctionBase child : children)
            {
                optionalApplies = child.evaluate(optionalApplies, map)

                // If no child yields any, every child runs and the last child's output is
                // returned.
                if (optionalApplies.any { it.stepPromotionApplies }) break
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies //return matching optional applies
        }
        catch (Exception ex)
        {
            log.severe("Exclude.evaluate->${ex.message}")
            throw ex
        }
    }
}
