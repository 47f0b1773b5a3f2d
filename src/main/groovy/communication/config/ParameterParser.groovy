/*
 * Turns the command-line arguments of the servers into the parameter map that
 * Configuration.initialize reads, for example config=conf/config.xml.
 */
package communication.config

class ParameterParser {

    /**
     * Each argument of the form key=value becomes one entry; the value keeps any later '='.
     * An argument without '=' is stored with the value 'true'.
     */
    static Map<String, String> parse(String... args) {
        Map<String, String> params = [:]
        args?.each { String arg ->
            int idx = arg.indexOf('=')
            if (idx > 0) {
                params.put(arg.take(idx).trim(), arg.substring(idx + 1).trim())
            } else if (arg.trim()) {
                params.put(arg.trim(), 'true')
            }
        }
        return params
    }
}
