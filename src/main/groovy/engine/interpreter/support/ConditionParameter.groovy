/*
 * Reads a condition's XML parameter children into three string fields, picking each by its key
 * attribute.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

import helpers.StringCodeHelper

@CompileStatic
class ConditionParameter {

    String attribute
    String value
    String useSet

    public ConditionParameter (NodeChild condition) {

        ((NodeChildren) condition['parameter']).each {
            // Keys must match exactly and unknown keys are skipped; if a key repeats, the last one
            // read wins, and any key never seen leaves its field null.
            if (((NodeChild) it)['@key'].toString() == "value") {
                value = ((NodeChild) it)['@value'].toString()
            }
            if (((NodeChild) it)['@key'].toString() == "use-set") {
                // Only the use-set value goes through StringCodeHelper before it is stored.
                useSet = StringCodeHelper.getSetEscapedValue(((NodeChild) it)['@value'].toString())
            }
            if (((NodeChild) it)['@key'].toString() == "attribute") {
                attribute = ((NodeChild) it)['@value'].toString()
            }
        }
    }
}
