/*
 * Reads the engine's settings by path, such as 'general/simulation', either from the XML text of
 * the configuration file or, when embedded, from the parameter map. An override file or XML text
 * given to ovrLoad takes precedence over both. Paths that are not defined answer the default given
 * (or an empty string) and are remembered for getNotDefinedProperties.
 */
package communication.config

import groovy.util.slurpersupport.GPathResult

class ConfigReader {

    GPathResult config

    Map<String, String> params = [:]

    /** Override values by path, from the override file or text and from ovrSetProperty. */
    Map<String, String> overrides = [:]

    /** The override file that ovrSave writes, when ovrLoad was given one. */
    File overrideFile

    Set<String> notDefinedProperties = new LinkedHashSet<String>()

    ConfigReader(String xmlText) {
        config = new XmlSlurper().parseText(xmlText)
    }

    ConfigReader(Map params) {
        this.params = params
    }

    /**
     * Loads the override, the path of an XML file or XML text with the configuration's layout.
     */
    void ovrLoad(String ovr) {
        if (!ovr) return
        File f = new File(ovr)
        if (f.exists() || !ovr.trim().startsWith('<')) overrideFile = f
        if (!f.exists() && overrideFile) return
        collect(new XmlParser().parseText(f.exists() ? f.getText() : ovr), '')
    }

    private void collect(Node node, String prefix) {
        node.children().findAll { it instanceof Node }.each { Node child ->
            String path = prefix ? "${prefix}/${child.name()}" : child.name().toString()
            if (child.children().any { it instanceof Node }) collect(child, path)
            else overrides.put(path, child.text().trim())
        }
    }

    void ovrSetProperty(String path, String value) {
        overrides.put(path, value)
    }

    /**
     * Writes the overrides back to the override file, nested by path under a config root.
     */
    void ovrSave() {
        if (!overrideFile) return
        Map tree = [:]
        overrides.each { String path, String value ->
            Map node = tree
            List<String> parts = path.split('/') as List<String>
            parts[0..-2].each { String part -> node = (Map) node.get(part, [:]) }
            node.put(parts[-1], value)
        }
        StringBuilder out = new StringBuilder()
        writeNode(out, 'config', tree)
        overrideFile.write(out.toString())
    }

    private static void writeNode(StringBuilder out, String name, Object value) {
        if (!(value instanceof Map)) {
            out << "<${name}>${groovy.xml.XmlUtil.escapeXml(value.toString())}</${name}>"
            return
        }
        out << "<${name}>"
        ((Map) value).each { k, v -> writeNode(out, k.toString(), v) }
        out << "</${name}>"
    }

    String get(String path) {
        get(path, '')
    }

    String get(String path, String defaultValue) {
        String value = overrides.get(path)
        if (value == null) value = params.containsKey(path) ? params.get(path) : find(config, path)
        if (value == null) {
            notDefinedProperties << "${path}=${defaultValue}".toString()
            return defaultValue
        }
        return value
    }

    Set<String> getNotDefinedProperties() {
        return notDefinedProperties
    }

    private static String find(GPathResult root, String path) {
        if (root == null) return null
        GPathResult node = root
        path.split('/').each { String part -> node = node."${part}" }
        return node.size() > 0 ? node.text().trim() : null
    }
}
