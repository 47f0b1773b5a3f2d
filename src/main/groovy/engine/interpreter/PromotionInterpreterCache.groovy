/*
 * Replaces the parent's promotion code generator with one that emits a createPromotion method.
 * That method builds a ModularPromotion whose condition and element behaviour are bound to methods
 * of the generated class.
 */
package engine.interpreter

import groovy.transform.CompileStatic
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

import helpers.StringCodeHelper

@Log
@CompileStatic
public class PromotionInterpreterCache extends PromotionInterpreter{

    PromotionInterpreterCache(NodeChild promoNode) {
        super(promoNode)
    }

    @Override
    String createPromotionCode(){
        // Name, class name, suggest and descriptor pass through StringCodeHelper.stringForm, while
        // code is inserted as is and nro goes inside single quotes. The combo lines are emitted
        // only when hasCombo() is true.
        return """    /***Promotion: ${getName()} ***/
    public final ModularPromotion createPromotion() {
        ModularPromotion p = new ModularPromotion(
            name: ${StringCodeHelper.stringForm(getName())},
            className: ${StringCodeHelper.stringForm(getClassName())},
            reportParticipants: ${isReportParticipants()},
            suggest: ${StringCodeHelper.stringForm(getSuggest())},
            descriptor: ${StringCodeHelper.stringForm(getDescriptor())},
            code: ${getCodeStr()},
            assertCondition: this.&assertCondition,
            conditionElementsClosure: this.&elementsOfCondition,
            conditionElementsNotInComboClosure: this.elementsOfConditionNotInCombo,
            nro: '${getNro()}'
        )

    ${
        hasCombo() ? """
        p.hasCombo = true
        p.comboTicketsClosure = this.&comboTickets
    """ : ''
    }
${benefitsCode()}
        return p
    }
"""
    }
}
