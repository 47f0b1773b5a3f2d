/*
 * Reads the parameter children of a condition element and keeps the attribute and the two range
 * bounds, valuefrom and valueto, as unparsed strings.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionBetweenParameter {
    String attribute
    String valueFrom
    String valueTo

    /**
     * Every parameter is tested against all three keys. Unknown keys are ignored, a duplicate key
     * overwrites the earlier value, and a key that never appears leaves its field null.
     */
    ConditionBetweenParameter(NodeChild condition){
        ((NodeChildren) condition['parameter']).each {
            if (((NodeChild) it)['@key'].toString() == "valuefrom") { valueFrom = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "valueto") { valueTo = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "attribute") { attribute = ((NodeChild) it)['@value'].toString() }
        }
    }

}
