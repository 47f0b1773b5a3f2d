/*
 * Evaluates the last child only on ticket items whose sequences were not applied by the condition
 * promotions.
 */
package engine.evaluation

import catalog.Item
import groovy.util.logging.Log

@Log
public class EvaluateIfNot extends EvaluateCondition
{
    EvaluateIfNot(FunctionBase... children)
    {
        this.children.addAll(children)
    }

    @Override
    Map<Integer, Item> retrieveItemsToEvaluate(List<Integer> sequencesApplied, Map<Integer, Item> ticketItems)
    {
        return ticketItems.findAll { !(it.key in sequencesApplied) }
    }
}
