/*
 * Evaluates the children in turn like All, but before each child the items that met a condition
 * or received a benefit of an earlier child are consumed from the candidate's ticket, so no item
 * is given to two promotions. The ticket gets its own items back afterwards.
 */
package engine.evaluation

import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import groovy.util.logging.Log
import maps.MapBase

@Log
public class Consume extends FunctionBase
{
    Consume(FunctionBase... children)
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
                Map<Integer, Item> itemMap = oa.ticket.items
                boolean forceParticipants = oa.ticket.forceParticipants
                List<OptionalApply> res = [oa]
                children.each { FunctionBase child ->
                    res.each { consumeApplied(it, itemMap) }
                    res = child.evaluate(res, map)
                }
                res.each {
                    it.ticket.items = itemMap.clone()
                    it.ticket.forceParticipants = forceParticipants
                }
                res
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        }
        catch (Exception ex)
        {
            log.severe("Consume.evaluate->${ex.message}")
            throw ex
        }
    }

    /**
     * Gives the candidate a copy of the items, less what the applies of this function used:
     * their condition participants (reported for that reason) and the share of each benefit.
     */
    static void consumeApplied(OptionalApply oa, Map<Integer, Item> itemMap)
    {
        Ticket ticket = oa.ticket
        ticket.forceParticipants = true
        ticket.items = itemMap.collectEntries { Integer seq, Item item -> [(seq): item.clone()] }
        oa.stepPromotionApplies.each { PromotionApply pa ->
            List<Integer> participants = pa.conditionAppliedElements.collectMany { Ticket t -> t.items.values().each { ticket.consume(it) }*.sequence }
            pa.benefitAppliedElements.findAll { !(it.seq in participants) }.each { BenefitApply ba ->
                ticket.consume(new Item(sequence: ba.seq, xprice: ba.xprice))
            }
        }
    }
}
