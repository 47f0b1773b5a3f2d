/*
 * Turns an XML condition base node into Groovy source text: a class extending
 * PromotionConditionBase, and the line of the map constructor that adds it to the map.
 */
package engine.interpreter

import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

import helpers.StringCodeHelper

@Log
public class PromotionConditionBaseInterpreter {

    NodeChild conditionBaseNode
    String name
    int order

    PromotionConditionBaseInterpreter(NodeChild conditionBaseNode) {
        this.conditionBaseNode = conditionBaseNode
        this.name = MapInterpreter.ensureUTF8(conditionBaseNode['@name'].toString())
        String orderStr = conditionBaseNode['@order'].toString()
        this.order = orderStr.isInteger() ? orderStr.toInteger() : 0
    }

    String identification() {
        return StringCodeHelper.toOnlyLetters(name)
    }

    String conditionBaseClassName() {
        return "PBC${identification()}"
    }

    String initializationString() {
        return "        conditionBases.add(DynamicClassLoader.getInstance().createConditionBase(${StringCodeHelper.stringForm(conditionBaseClassName())}))\n"
    }

    String getGroovyCode() {
        return """import catalog.*
import engine.promotion.*

class ${conditionBaseClassName()} extends PromotionConditionBase {
    ${conditionBaseClassName()}() {
        name = ${StringCodeHelper.stringForm(name)}
        order = ${order}
    }
}
"""
    }
}
