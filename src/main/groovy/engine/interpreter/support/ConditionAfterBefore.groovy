/*
 * Reads the parameter children of a condition element and keeps the values keyed attribute and
 * value as strings.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionAfterBefore {
    String attribute
    String value

    /**
     * Keys must match exactly, including case, and other keys are skipped. If a key repeats, the
     * last one wins. If a key is absent, its field stays null.
     */
    ConditionAfterBefore(NodeChild condition) {
        ((NodeChildren) condition['parameter']).each {
            if (((NodeChild) it)['@key'].toString() == "value") { value = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "attribute") { attribute = ((NodeChild) it)['@value'].toString() }
        }
    }
}
