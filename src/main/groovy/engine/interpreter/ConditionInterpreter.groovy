/*
 * Produces Groovy source text for a promotion's conditions: the assertCondition method, the
 * elementsOfCondition method that copies the condition participants into a result ticket, the
 * elementsOfConditionNotInCombo closure and comboTickets method, and the calls for between,
 * after and before conditions (to helpers.DateHelper) and header conditions.
 */
package engine.interpreter

import engine.interpreter.support.ConditionAfterBefore
import engine.interpreter.support.ConditionBetweenParameter

import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

import helpers.StringCodeHelper

import java.util.logging.Logger

public class ConditionInterpreter {

    private static final transient Logger log = Logger.getLogger('engine.interpreter.ConditionInterpreter')

    NodeChild promoNode
    PromotionClassEnum promotionClass
    Map<String, ElementSetInterpreter> elementSetInterpreters
    /** Root condition of the promotion, may be empty */
    NodeChild conditionNode
    /** Combo of the promotion, may be empty */
    NodeChild comboNode

    ConditionInterpreter(NodeChild promoNode, PromotionClassEnum promotionClass, Map<String, ElementSetInterpreter> elementSetInterpreters) {
        this.promoNode = promoNode
        this.promotionClass = promotionClass
        this.elementSetInterpreters = elementSetInterpreters
        this.conditionNode = firstChild(promoNode['condition'])
        this.comboNode = firstChild(promoNode['combo'])
    }

    private static NodeChild firstChild(def nodes) {
        GPathResult r = nodes
        return (r != null && r.size() > 0) ? (r[0] as NodeChild) : null
    }

    boolean hasCombo() {
        return comboNode != null
    }

    /** Source of assertCondition */
    String assertConditionCode() {
        """
    boolean assertCondition(Ticket ticket) {
        return ${getConditionTicketHeader(conditionNode)} && ${conditionNode ? getConditionBooleanCode(conditionNode) : 'true'}
    }
"""
    }

    /**
     * Source of elementsOfConditionNotInCombo (the condition sets outside the combo) and of
     * elementsOfCondition: with a combo from suggestionsForCombo, plus comboTickets giving the
     * combo participants as one combo, else the same as elementsOfConditionNotInCombo
     */
    String elementsOfConditionCode() {
        """
    Closure<Ticket> elementsOfConditionNotInCombo = { Ticket ticket, boolean forSuggestion=false ->
        Ticket res = new Ticket()
        if (assertCondition(ticket)) {
                ${putAllCode(usedSets(conditionNode) - comboSets())}
        }
        return res
    }
${comboNode ? suggestionsForCombo() + """
    List<Ticket> comboTickets(Ticket ticket, boolean isRedeemWithOptions=false) {
        Ticket combo = elementsOfCondition(ticket)
        return combo.hasElements() ? [combo] : []
    }
""" : """
    Ticket elementsOfCondition(Ticket ticket, boolean forSuggestion=false, Suggestion suggestion=null) {
        return elementsOfConditionNotInCombo.call(ticket, forSuggestion)
    }
"""}"""
    }

    /** Source of elementsOfCondition with the sets of the combo */
    String suggestionsForCombo() {
        """
    Ticket elementsOfCondition(Ticket ticket, boolean forSuggestion=false, Suggestion suggestion=null) {
        Ticket res = new Ticket()
        if (assertCondition(ticket)) {
                ${putAllCode(comboSets())}
        }
        return res
    }
"""
    }

    List<String> comboSets() {
        comboNode ? comboNode['combo-component'].collect { NodeChild c -> c['@use-set'].toString() } : []
    }

    String putAllCode(List<String> sets) {
        sets.collect { String set ->
            ElementSetInterpreter esi = elementSetInterpreters[StringCodeHelper.getSetEscapedValue(set)]
            esi ? "res.putAll${esi.getElementType().capitalize()}s( setAll${esi.getCode()}(ticket))" : ''
        }.join('\n                ')
    }

    /** Names of the sets used by the condition and its children */
    List<String> usedSets(NodeChild condition) {
        if (condition == null) return []
        List<String> res = []
        String set = condition['@use-set'].toString()
        if (set) res << set
        condition.children().each { res.addAll(usedSets(it as NodeChild)) }
        return res.unique()
    }

    /** Boolean code of the header conditions of the ticket */
    String getConditionTicketHeader(NodeChild condition) {
        if (condition == null) return 'true'
        List<String> headers = condition['condition'].findAll { NodeChild c -> c['@type'].toString() == 'header' }.collect { NodeChild c -> getConditionHeader(c) }
        return headers ? headers.join(' && ') : 'true'
    }

    /** Boolean code of a condition and its children */
    String getConditionBooleanCode(NodeChild condition) {
        String type = condition['@type'].toString()
        switch (type) {
            case 'and':
                return '(' + condition['condition'].collect { NodeChild c -> getConditionBooleanCode(c) }.join(' && ') + ')'
            case 'or':
                return '(' + condition['condition'].collect { NodeChild c -> getConditionBooleanCode(c) }.join(' || ') + ')'
            case 'not':
                return '!(' + getConditionBooleanCode(condition['condition'][0] as NodeChild) + ')'
            case 'between':
                return getConditionBetweenCode(condition)
            case 'after':
                return getConditionAfter(condition)
            case 'before':
                return getConditionBefore(condition)
            case 'header':
                return getConditionHeader(condition)
            default:
                return condition['@use-set'].toString() ? getConditionSimpleCode(condition) : 'true'
        }
    }

    ElementSetInterpreter getElementSetInterpreter(NodeChild condition) {
        return elementSetInterpreters[StringCodeHelper.getSetEscapedValue(condition['@use-set'].toString())]
    }

    String getConditionSimpleCode(NodeChild condition) {
        return "set${getElementSetInterpreter(condition).getCode()}(ticket)"
    }

    String getConditionBetweenCode(NodeChild condition) {
        ConditionBetweenParameter cp = new ConditionBetweenParameter(condition)
        return "${cp.getAttribute()}InRange(ticket.date, '${cp.getValueFrom()}', '${cp.getValueTo()}')"
    }

    String getConditionAfter(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        return "${cp.getAttribute()}After(ticket.date, '${cp.getValue()}')"
    }

    String getConditionBefore(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        return "${cp.getAttribute()}Before(ticket.date, '${cp.getValue()}')"
    }

    String getConditionHeader(NodeChild condition) {
        String attribute = condition['@attribute'].toString()
        String value = condition['@value'].toString()
        return "(ticket.${attribute}?.toString() == ${StringCodeHelper.stringForm(value)})"
    }
}
