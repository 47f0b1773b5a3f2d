/*
 * Runs an if-style step on each optional apply. The sequences applied by the promotions of all
 * children but the last are passed to the subclass hook retrieveItemsToEvaluate, which picks the
 * ticket items the last child is evaluated on. Each result then gets its own copy of the item map
 * read before that hook ran. Step promotion applies are saved before the step and combined after
 * it.
 */
package engine.evaluation

import catalog.Item
import engine.response.OptionalApply
import groovy.util.logging.Log
import helpers.ExceptionHelper
import maps.MapBase

/**
 * Condition in the form if .. then.
 * All children but the last hold the promotions to look for; the last child is evaluated
 * on the ticket items selected by retrieveItemsToEvaluate.
 */
@Log
public abstract class EvaluateCondition extends FunctionBase
{


    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
    {
        try
        {
            optionalApplies.each { it.saveStepPromotionApplies() }

            // Every child except the last must be a Simple, or this cast throws.
            List promotions = children.init().collect { ((Simple) it).promotion }

            List<OptionalApply> newOptionalApplies = []
            optionalApplies.each { OptionalApply oa ->
                Map itemMap = oa.ticket.items

                List<Integer> sequencesApplied =oa.findSeqsForApplied(promotions)

                oa.ticket.items = retrieveItemsToEvaluate(sequencesApplied, oa.ticket.items)

                List<OptionalApply> res = children.last().evaluate([oa], map)

                //give each resulting ticket a copy of the original items
                res.each {
                    // Cloning gives each result its own map, so that changing one ticket's items
                    // does not reach another's; a null map stays null.
                    it.ticket.items = itemMap?.clone()
                }

                //add to list of optional applies to return
                newOptionalApplies += res

            }
            optionalApplies = newOptionalApplies

            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("${this.class.simpleName}.evaluate->${ex.message}\n${ExceptionHelper.stacktrace(ex)}")
            throw ex
        }
    }

    // Given the sequences found for the condition promotions and the ticket's item map, returns
    // the items the last child is evaluated on.
    abstract Map<Integer, Item> retrieveItemsToEvaluate(List<Integer> sequencesApplied, Map<Integer, Item> ticketItems)
}
