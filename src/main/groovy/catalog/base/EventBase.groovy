/*
 * Models an event catalog entry whose type, id and value are stored in lower case, loaded from a
 * string map and turned into a response map. Its numeric accessors are fixed: every selector reads
 * 1.0, rounding returns the given value unchanged, and writes are ignored.
 */
package catalog.base

import catalog.extension.EventBaseExtension
import groovy.transform.AutoClone
import groovy.transform.ToString
import helpers.ExceptionHelper

import java.util.logging.Logger

@ToString
@AutoClone
class EventBase extends EventBaseExtension implements Serializable, Cloneable {
    String type = '-'
    String id = '-'
    String value = '-'

    private static final transient Logger log = Logger.getLogger('catalog.base.EventBase')

    void setType(String value){
        this.type=value.toLowerCase()
    }

    void setId(String value) {
        this.id = value.toLowerCase()
        // externalId is set to the lower-cased id, so both hold the same text.
        this.externalId = this.id
    }

    void setValue(String value) {
        this.value = value.toLowerCase()
    }

    double getNumericValue(int prop) {
        return 1.0
    }

    double getNumericValueRounded(int prop) {
        return 1.0
    }

    double applyNumericValueRound(int prop, double value) {
        return value
    }

    void setNumericValue(int prop, double inc) {}

    @Override
    void loadValues(Map<String, String> args) {
        super.loadValues(args)
        // Key presence decides here, not content, so an empty string still replaces the default.
        if (args.containsKey('type')) this.setType(args['type'])
        if (args.containsKey('id')) this.setId(args['id'])
        if (args.containsKey('value')) this.setValue(args['value'])
        afterLoadValues()
    }

    Map buildRespMap() {
        try {
            log.info('Event.buildXml')
            LinkedHashMap attrs = [type:this.type,id:this.id,value:this.value,seq:this.getSequence().toString()]
            // Superclass values are added last and replace same-named keys.
            attrs.putAll (super.getValuesAsMap())
            return attrs
        }catch(Exception ex) {
            // Errors are logged with their stack trace and the method returns null.
            log.severe("Event.buildXml: ${ex.message} ${ExceptionHelper.stacktrace(ex)}")
            return null
        }
    }
}
