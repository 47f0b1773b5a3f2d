/*
 * Builds the ticket extension class from the <entity name="Ticket"> entry of entities.xml (same
 * format as EntityBaseExtensionFactory). Besides loading and writing the extra attributes, the
 * generated class copies them in cloneHeader so sub-tickets keep them.
 */
package catalog.extension

import groovy.util.slurpersupport.GPathResult

class TicketExtensionFactory {

    static Class createExtension(GPathResult parsedXml) {
        List<Map<String, String>> attrs = EntityBaseExtensionFactory.readAttributes(parsedXml, 'Ticket')
        if (attrs.isEmpty()) {
            return TicketBaseExtension
        }
        StringBuilder extra = new StringBuilder()
        extra << "\n    @Override\n    void cloneHeader(catalog.Ticket cloneTicket) {\n        super.cloneHeader(cloneTicket)\n"
        attrs.each { Map<String, String> a ->
            extra << "        if (cloneTicket.hasProperty('${a.name}')) cloneTicket.setProperty('${a.name}', this.${a.name})\n"
        }
        extra << "    }\n"
        extra << "\n    @Override\n    Map<String, String> getHeaderExtension() {\n        Map<String, String> values = new LinkedHashMap<String, String>()\n"
        attrs.each { Map<String, String> a ->
            extra << "        values.put('${a.name}', this.${a.name} == null ? null : String.valueOf(this.${a.name}))\n"
        }
        extra << "        return values\n    }\n"
        String source = EntityBaseExtensionFactory.buildSource('Ticket', TicketBaseExtension.name, attrs, extra.toString())
        return new GroovyClassLoader(TicketExtensionFactory.classLoader).parseClass(source, 'TicketExtension.groovy')
    }
}
