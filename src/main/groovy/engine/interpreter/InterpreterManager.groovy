/*
 * Central factory for the interpreter objects. It returns cache-mode subclasses for promotions and
 * conditions when Configuration.isPromotionCacheMode is set, and creates every other interpreter
 * plainly.
 */
package engine.interpreter

import cache.Configuration

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild

@CompileStatic
public class InterpreterManager {
    static MapInterpreter newMapInterpreter(File mapFile, String key) {
        new MapInterpreter(mapFile, key)
    }

    static PromotionInterpreter newPromotionInterpreter(NodeChild promoNode) {
        // The flag is read at every call, so changing it affects only interpreters created
        // afterwards.
        if(Configuration.isPromotionCacheMode) {
            new PromotionInterpreterCache(promoNode)
        } else {
            new PromotionInterpreter(promoNode)
        }
    }

    static PromotionConditionBaseInterpreter newConditionBaseInterpreter(NodeChild conditionBaseNode) {
        new PromotionConditionBaseInterpreter(conditionBaseNode)
    }

    static ConditionInterpreter newConditionInterpreter(NodeChild promoNode, PromotionClassEnum promotionClass, Map<String, ElementSetInterpreter> elementSetInterpreters) {
        // Uses the same switch as newPromotionInterpreter; the set interpreters map is passed
        // unchanged to either class.
        if(Configuration.isPromotionCacheMode) {
            new ConditionInterpreterCache(promoNode, promotionClass, elementSetInterpreters)
        } else {
            new ConditionInterpreter(promoNode, promotionClass, elementSetInterpreters)
        }
    }

    static StepInterpreter newStepInterpreter(NodeChild stepNode, Map<String, String> promoMap) {
        new StepInterpreter(stepNode, promoMap)
    }

    static ElementSetInterpreter newElementSetInterpreter(NodeChild setNode) {
        new ElementSetInterpreter(setNode)
    }
}
