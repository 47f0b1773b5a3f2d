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

    GPathResult override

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
        override = new XmlSlurper().parseText(f.exists() ? f.getText() : ovr)
    }

    String get(String path) {
        get(path, '')
    }

    String get(String path, String defaultValue) {
        String value = find(override, path)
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
