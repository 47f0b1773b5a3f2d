/*
 * Produces Groovy source text for a promotion's conditions. In this variant only item element sets
 * are really checked, through generated set helper calls on the ticket. Non-item sets, time
 * ranges, time after or before tests and header conditions all collapse to the literal true.
 * suggestionsForCombo wraps the item sets of the combo in an elementsOfCondition method that
 * copies them into a result ticket.
 */
package engine.interpreter

import engine.interpreter.support.ConditionAfterBefore
import engine.interpreter.support.ConditionBetweenParameter

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild

import java.util.logging.Logger

import helpers.StringCodeHelper

@CompileStatic
public class ConditionInterpreterCache extends  ConditionInterpreter {

    private static final transient Logger log = Logger.getLogger('engine.interpreter.ConditionInterpreterCache')

    ConditionInterpreterCache(NodeChild promoNode, PromotionClassEnum promotionClass, Map<String, ElementSetInterpreter> elementSetInterpreters) {
        super(promoNode, promotionClass, elementSetInterpreters)
    }

    /**
     * In the generated method, hasToFindComponents is hard-coded to true when the condition node's
     * text is empty or null.
     */
    @Override
    String suggestionsForCombo(){
        // Each combo component becomes one line and non-item sets yield empty strings. For element
        // type item the suffix is Items, giving res.putAllItems( setAll<code>(ticket)).
        String puttingAllInTicket = comboNode['combo-component'].collect { NodeChild componentLine ->
            String setName = StringCodeHelper.getSetEscapedValue(componentLine['@use-set'].toString())
            // Every set a component names must have an interpreter under its escaped name. A
            // missing one leaves esi null, and the next line throws.
            ElementSetInterpreter esi = elementSetInterpreters[setName]
            String suffix= esi.getElementType().capitalize()+"s"// PLURAL
            String setCode = esi.getCode()

            if (esi.getElementType().toLowerCase()!='item'){
                return ""
            }else{
                "res.putAll${suffix}( setAll${setCode}(ticket))"
            }
        }.join('\n')

        """
    Ticket elementsOfCondition(Ticket ticket, boolean forSuggestion=false, Suggestion suggestion=null) {
        Ticket res = new Ticket()
        boolean applyHeaders = ${getConditionTicketHeader(conditionNode)}
        if (applyHeaders){ 
            boolean hasToFindComponents = ${conditionNode?.toString()?getConditionBooleanCode(conditionNode):'true'}
            if (hasToFindComponents) {
                ${puttingAllInTicket}
            }
        }
        return res
    }

    """
    }

    @Override
    public String getConditionSimpleCode(NodeChild condition) {
        ElementSetInterpreter esi = getElementSetInterpreter(condition)
        // The element type is compared in lower case, so Item also counts as an item set.
        if (esi.getElementType().toLowerCase()!='item'){
            return "true"
        }else {
            // Refers to the generated helper named set followed by the set's code.
            return "set${getElementSetInterpreter(condition).getCode()}(ticket)" //This is a full cache version
        }
    }


    @Override
    public String getConditionBetweenCode(NodeChild condition)  {
        ConditionBetweenParameter cp = new ConditionBetweenParameter(condition)
        // Otherwise the attribute name becomes the function name with quoted bounds, so attribute
        // day with bounds 1 and 5 gives dayInRange(ticket.date, '1', '5').
        if (cp.getAttribute() == "time")
            return "true"

        return "${cp.getAttribute()}InRange(ticket.date, '${cp.getValueFrom()}', '${cp.getValueTo()}')"
    }

    @Override
    public String getConditionAfter(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        // Otherwise the result is <attribute>After(ticket.date, '<value>').
        if (cp.getAttribute() == "time")
            return "true"

        return "${cp.getAttribute()}After(ticket.date, '${cp.getValue()}')"
    }

    @Override
    public String getConditionBefore(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        // Otherwise the result is <attribute>Before(ticket.date, '<value>').
        if (cp.getAttribute() == "time")
            return "true"

        return "${cp.getAttribute()}Before(ticket.date, '${cp.getValue()}')"
    }

    @Override
    public String getConditionHeader(NodeChild condition) {
        return "true"
    }

}
