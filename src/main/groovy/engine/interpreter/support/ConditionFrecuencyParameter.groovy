/*
 * Collects the freq and value entries from the parameter children of a condition element as
 * strings.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionFrecuencyParameter {
    String freq
    String value

    /**
     * Matching is exact and case-sensitive. Unmatched keys are dropped, and a field stays null if
     * its key never appears.
     */
    ConditionFrecuencyParameter(NodeChild condition){
        ((NodeChildren) condition['parameter']).each {
            if (((NodeChild) it)['@key'].toString() == "freq") { freq = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "value") { value = ((NodeChild) it)['@value'].toString() }
        }
    }

}
