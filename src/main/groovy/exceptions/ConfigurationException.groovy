package exceptions

/**
 * Error en los valores del archivo de configuración
 */
class ConfigurationException extends Exception {
    ConfigurationException(String message) {
        super(message)
    }
}
