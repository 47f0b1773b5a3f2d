/*
 * Reads the attribute plus value1 and value2 from the parameter children of a condition element.
 * Each is kept as raw text, with no parsing and no check of how the two values relate.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionHeaderBetweenParameter {
    String attribute
    String value1
    String value2

    /**
     * The key attribute of each parameter picks the field to fill. Later duplicates overwrite
     * earlier ones, and keys other than these three are ignored.
     */
    ConditionHeaderBetweenParameter(NodeChild condition){
        ((NodeChildren) condition['parameter']).each {
            if (((NodeChild) it)['@key'].toString() == "value1") { value1 = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "value2") { value2 = ((NodeChild) it)['@value'].toString() }
            if (((NodeChild) it)['@key'].toString() == "attribute") { attribute = ((NodeChild) it)['@value'].toString() }
        }
    }

}
