/*
 * Evaluates every child in turn, passing each child's output to the next, so every promotion of
 * the children that applies is kept; then combines each apply's saved step applies with its new
 * ones.
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.util.logging.Log
import maps.MapBase

@Log
public class All extends FunctionBase
{
    All(FunctionBase... children)
    {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }
            children.each { FunctionBase child -> optionalApplies = child.evaluate(optionalApplies, map) }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("All.evaluate->${ex.message}")
            throw ex
        }
    }
}
