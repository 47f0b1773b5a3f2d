/*
 * Captures the attribute and value entries from the parameter children of a condition element as
 * strings.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionHeaderParameter {
    String attribute
    String value

    /**
     * A field stays null when no parameter carries its key. When a key repeats, the value of the
     * last such parameter is kept.
     */
    ConditionHeaderParameter(NodeChild condition){
        ((NodeChildren) condition['parameter']).each {
            if (((NodeChild) it)['@key'].toString() == "value") { value = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "attribute") { attribute = ((NodeChild) it)['@value'].toString() }
        }
    }

}
