package exceptions

/**
 * Error al leer un elemento del catálogo (ticket, item, cliente...) de la petición
 */
class CatalogLoadingException extends Exception {
    CatalogLoadingException(String message) {
        super(message)
    }
}
