/*
 * Evaluates each child on its own copy of every candidate, so each child's outcome becomes a
 * separate option of the answer (the ticket's chosenOption picks one of them later).
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.util.logging.Log
import maps.MapBase

@Log
public class Option extends FunctionBase
{
    Option(FunctionBase... children)
    {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }
            optionalApplies = optionalApplies.collectMany { OptionalApply oa ->
                children.collectMany { FunctionBase child -> child.evaluate([oa.copy()], map) }
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("Option.evaluate->${ex.message}")
            throw ex
        }
    }
}
