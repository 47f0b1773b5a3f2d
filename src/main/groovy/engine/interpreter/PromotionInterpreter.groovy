/*
 * Turns an XML promotion node into Groovy source text: the declaration and initialization lines
 * placed in the map class, and a promotion class (getGroovyCode) holding the set helpers, the
 * condition methods and a createPromotion method that builds the ModularPromotion.
 */
package engine.interpreter

import engine.promotion.HarcodedPromotion

import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

import helpers.StringCodeHelper

/**
 * Promotion XML parsed once in the constructor into fields and set and condition interpreters;
 * every other method only renders Groovy source text from that state.
 */
@Log
public class PromotionInterpreter {

    NodeChild promoNode
    String name
    String nro
    String suggest
    String descriptor
    String className
    boolean reportParticipants
    /** Identifier used for the promotion variable and class, unique by promotion number */
    String id
    /**
     * Keyed by set name, so a later set with a repeated name replaces the earlier one, while the
     * counter still advances and leaves a gap in the codes.
     */
    Map<String, ElementSetInterpreter> elementSetInterpreters = [:]
    ConditionInterpreter conditionInterpreter

    PromotionInterpreter(NodeChild promoNode) {
        this.promoNode = promoNode
        this.name = MapInterpreter.ensureUTF8(promoNode['@name'].toString())
        // A missing attribute reads as an empty string, which is falsy, so the number falls back
        // to the id attribute.
        this.nro = promoNode['@nro'].toString() ?: promoNode['@id'].toString()
        this.suggest = promoNode['@suggest'].toString() ?: 'not'
        this.descriptor = promoNode['@descriptor'].toString()
        this.className = promoNode['@class'].toString() ?: 'ModularPromotion'
        // Only the text "true", in any case, turns reporting on; a missing attribute gives false.
        this.reportParticipants = Boolean.valueOf(promoNode['@report-participants'].toString())
        // Both parts go through toOnlyLetters so the id can be used in a Groovy variable and class
        // name; the number keeps ids of same-named promotions apart.
        this.id = StringCodeHelper.toOnlyLetters(name) + '_' + StringCodeHelper.toOnlyLetters(nro)
        int setCounter = 1
        promoNode['sets']['set'].each { NodeChild setNode ->
            ElementSetInterpreter esi = InterpreterManager.newElementSetInterpreter(setNode)
            // Sets are numbered 1, 2, 3 in document order; benefitsCode binds benefits to the
            // method setAll plus this code.
            esi.code = "${setCounter++}"
            elementSetInterpreters[esi.name] = esi
        }
        // Unknown class names, including the dotted names of hardcoded classes, reach the
        // condition interpreter as ModularPromotion through PromotionClassEnum.of.
        conditionInterpreter = InterpreterManager.newConditionInterpreter(promoNode, PromotionClassEnum.of(className), elementSetInterpreters)
    }

    /** A hardcoded promotion is named in the map by its class, e.g. com.x.SomePromotion extending HarcodedPromotion */
    boolean isHardcoded() {
        // The dot test runs first, so plain names such as ModularPromotion never reach
        // Class.forName; a dotted name that is not on the classpath makes Class.forName throw.
        return className.contains('.') && HarcodedPromotion.isAssignableFrom(Class.forName(className))
    }

    boolean isReportParticipants() {
        return reportParticipants
    }

    boolean hasCombo() {
        return conditionInterpreter.hasCombo()
    }

    /** Name of the promotion variable in the map class */
    String identification() {
        return id
    }

    String getCodeStr() {
        String code = promoNode['@code'].toString()
        // Without a code attribute the generated constructor receives the literal null rather than
        // an empty string.
        return code ? StringCodeHelper.stringForm(code) : 'null'
    }

    String declarationString() {
        return "    PromotionBase p${identification()}\n"
    }

    String initializationString() {
        if (isHardcoded()) {
            // With no parameter children the join is empty and ':' makes the argument the empty
            // map literal [:].
            String args = promoNode['parameter'].collect { NodeChild prm -> "${StringCodeHelper.stringForm(prm['@key'].toString())}: ${StringCodeHelper.stringForm(prm['@value'].toString())}" }.join(', ')
            return "        p${identification()} = new ${className}([${args ?: ':'}], ${StringCodeHelper.stringForm(name)}, '${nro}')\n        promotions.add(p${identification()})\n"
        }
        // The name passed here is promotionClassName, the same name getGroovyCode declares, so
        // both must keep using it.
        return "        p${identification()} = DynamicClassLoader.getInstance().createPromotion(${StringCodeHelper.stringForm(promotionClassName())})\n        promotions.add(p${identification()})\n"
    }

    String promotionClassName() {
        return "P${identification()}"
    }

    String createPromotionCode() {
        // The method pointers refer to assertCondition and elementsOfCondition, which
        // getGroovyCode emits into the same class from the condition interpreter.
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
            nro: '${getNro()}'
        )
        p.hasCombo = ${hasCombo()}
${benefitsCode()}
        return p
    }
"""
    }

    /** Lines of createPromotion that add the benefits of the promotion node */
    String benefitsCode() {
        int counter = 1
        // The joined string of all benefit blocks is the closure's last expression and so the
        // method's result.
        promoNode['benefits']['benefit'].collect { NodeChild b ->
            String var = "b${counter++}"
            String set = StringCodeHelper.getSetEscapedValue(b['@use-set'].toString())
            String lines = "        BenefitBase ${var} = new ${b['@class']}(name: ${StringCodeHelper.stringForm(b['@name'].toString())}, benefitNumber: ${StringCodeHelper.stringForm(b['@nro'].toString())})\n"
            b['parameter'].each { NodeChild prm ->
                lines += "        ${var}.setParameter(${StringCodeHelper.stringForm(prm['@key'].toString())}, ${StringCodeHelper.stringForm(MapInterpreter.ensureUTF8(prm['@value'].toString()))})\n"
            }
            // When use-set names no known set, the benefit gets no set closure.
            if (elementSetInterpreters[set]) lines += "        ${var}.benefitSetClosure = this.&setAll${elementSetInterpreters[set].code}\n"
            lines + "        ${var}.fixNaming()\n        p.benefits << ${var}\n"
        }.join('')
    }

    /** Source of the promotion class */
    String getGroovyCode() {
        // The set methods come first in the class body, ahead of the condition and createPromotion
        // code that call them.
        String sets = elementSetInterpreters.values().collect { it.getSetCode() }.join('')
        return """import catalog.*
import data.SetsStorage
import engine.promotion.*
import engine.benefit.*
import static helpers.DateHelper.*

class ${promotionClassName()} {
${sets}
${conditionInterpreter.assertConditionCode()}
${conditionInterpreter.elementsOfConditionCode()}
${createPromotionCode()}
}
"""
    }
}
