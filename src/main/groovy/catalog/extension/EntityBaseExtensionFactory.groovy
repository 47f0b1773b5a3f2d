/*
 * Builds the extension class of a catalog entity from entities.xml. The file lists, per entity,
 * the extra attributes the entity accepts:
 *
 *   <entities>
 *     <entity name="Item">
 *       <attribute name="color" type="String" default="-"/>
 *       <attribute name="weight" type="double" default="0"/>
 *       <attribute name="fragile" type="boolean"/>
 *     </entity>
 *     <entity name="Ticket">
 *       <attribute name="cashier" type="String"/>
 *     </entity>
 *   </entities>
 *
 * The generated class extends the entity's built-in extension (e.g. ItemBaseExtension), declares
 * one property per attribute, loads them from the attribute map in loadValues and writes them back
 * in getValuesAsMap. Accepted types: String (default), int, long, double, boolean.
 */
package catalog.extension

import groovy.util.slurpersupport.GPathResult

import java.util.logging.Logger

class EntityBaseExtensionFactory {

    private static final transient Logger log = Logger.getLogger('catalog.extension.EntityBaseExtensionFactory')

    static final Map<String, String> TYPES = [string: 'String', int: 'int', integer: 'int', long: 'long',
                                             double: 'double', boolean: 'boolean']

    /**
     * Returns the extension class for entityName: the built-in one when entities.xml has no entry
     * (or no attributes) for it, otherwise a class generated on top of the built-in one.
     */
    static Class createExtension(GPathResult parsedXml, String entityName) {
        Class baseClass = Class.forName("catalog.extension.${entityName}BaseExtension")
        List<Map<String, String>> attrs = readAttributes(parsedXml, entityName)
        if (attrs.isEmpty()) {
            return baseClass
        }
        String source = buildSource(entityName, baseClass.name, attrs, '')
        log.info("Extension ${entityName}: ${attrs*.name}")
        return new GroovyClassLoader(EntityBaseExtensionFactory.classLoader).parseClass(source, "${entityName}Extension.groovy")
    }

    /**
     * Attributes declared for the entity: a list of [name, type, default] maps.
     */
    static List<Map<String, String>> readAttributes(GPathResult parsedXml, String entityName) {
        List<Map<String, String>> attributes = []
        if (parsedXml == null) {
            return attributes
        }
        parsedXml.'**'.findAll { node -> node.name() == 'entity' && node.@name.text().equalsIgnoreCase(entityName) }.each { entity ->
            entity.attribute.each { attr ->
                String name = attr.@name.text()
                if (name) {
                    String type = TYPES[(attr.@type.text() ?: 'String').toLowerCase()] ?: 'String'
                    String dflt = attr.@default.text()
                    attributes << [name: name, type: type, default: dflt]
                }
            }
        }
        return attributes
    }

    /**
     * Groovy source of the generated class; extraBody is added inside the class (used for tickets).
     */
    static String buildSource(String entityName, String baseClassName, List<Map<String, String>> attrs, String extraBody) {
        StringBuilder sb = new StringBuilder()
        sb << "package catalog.extension.generated\n\n"
        sb << "class ${entityName}Extension extends ${baseClassName} {\n"
        attrs.each { Map<String, String> a ->
            sb << "    ${a.type} ${a.name} = ${literal(a.type, a.default)}\n"
        }
        sb << "\n    @Override\n    void loadValues(Map<String, String> args) {\n        super.loadValues(args)\n"
        attrs.each { Map<String, String> a ->
            sb << "        if (args.containsKey('${a.name}')) this.${a.name} = ${parse(a.type, "args['${a.name}']")}\n"
        }
        sb << "    }\n\n    @Override\n    Map<String, String> getValuesAsMap() {\n        Map<String, String> values = super.getValuesAsMap()\n"
        attrs.each { Map<String, String> a ->
            sb << "        values.put('${a.name}', this.${a.name} == null ? null : String.valueOf(this.${a.name}))\n"
        }
        sb << "        return values\n    }\n"
        sb << extraBody
        sb << "}\n"
        return sb.toString()
    }

    private static String literal(String type, String value) {
        switch (type) {
            case 'int': return value ? "${Integer.parseInt(value)}" : '0'
            case 'long': return value ? "${Long.parseLong(value)}L" : '0L'
            case 'double': return value ? "${Double.parseDouble(value)}d" : '0d'
            case 'boolean': return value ? "${Boolean.parseBoolean(value)}" : 'false'
            default: return value != null && value != '' ? "'${value.replace('\\', '\\\\').replace("'", "\\'")}'" : 'null'
        }
    }

    private static String parse(String type, String expr) {
        switch (type) {
            case 'int': return "(${expr} ? Integer.parseInt(${expr}) : 0)"
            case 'long': return "(${expr} ? Long.parseLong(${expr}) : 0L)"
            case 'double': return "(${expr} ? Double.parseDouble(${expr}) : 0d)"
            case 'boolean': return "(${expr} ? Boolean.parseBoolean(${expr}) : false)"
            default: return expr
        }
    }
}
