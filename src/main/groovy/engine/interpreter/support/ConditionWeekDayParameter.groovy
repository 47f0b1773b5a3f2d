/*
 * Reads a weekday condition's XML parameter children and keeps only the value-keyed entry as a
 * string.
 */
package engine.interpreter.support

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

@CompileStatic
class ConditionWeekDayParameter {

    String value

    public ConditionWeekDayParameter (NodeChild condition) {

        ((NodeChildren) condition['parameter']).each {
            // Other keys are ignored; with no match the field stays null, and with several the
            // last one wins.
            if (((NodeChild) it)['@key'].toString() == "value") {
                value = ((NodeChild) it)['@value'].toString()
            }
        }
    }
}
